/*
 * Sends share updates, event results, media uploads and debug blobs to a REST backend through one
 * OkHttp client, and reports the results to optional listeners. Each public method checks its
 * input and usually builds the request on the caller's thread. It then hands a Runnable to post,
 * which runs the blocking call on the handler's thread inside Logger.start("http")/Logger.end()
 * and first records how long the task waited in the queue. Failures go to the matching listener
 * and, when a ForegroundWatcher has been set, to its scheduleRetry. The listener and watcher
 * fields are set from outside and read inside those Runnables.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ApiClient implements Logger.DebugDataSubmitter {
    /**
     * Vendor JSON media type, used both as the Accept header and as the content type of every JSON
     * request body.
     */
    private static final okhttp3.MediaType jsonMediaType = okhttp3.MediaType.parse("application/vnd.sparkclip.v2+json");
    private final OkHttpClient httpClient;
    private final String baseUrl;
    /**
     * One codec serializes the request bodies and parses every JSON response in this class.
     */
    private final Gson jsonCodec = Container.getInstance().getJsonCodec();
    private final Handler handler;
    /**
     * Wall-clock milliseconds of the last accepted debug submission; it starts at 0, so the first
     * submission always passes the 30-second check.
     */
    private long lastDebugSubmitTime;
    /**
     * Read from the handler's thread inside the posted Runnables and set through setBackoff; while
     * it is null, no retry is scheduled on any failure path.
     */
    private volatile ForegroundWatcher foregroundWatcher;

    // Listeners
    private ReferralListener referralListener;
    private MediaListener mediaListener;
    private EventsListener eventsListener;
    private ShareListener shareListener;

    public ApiClient(String authToken, String key, DeviceId identifiers, String baseUrl,
                     @NonNull String frameworkName, @NonNull String frameworkVersion,
                     @Nullable String secondaryFrameworkName, @Nullable String secondaryFrameworkVersion) {
        this.handler = ContextUtils.createHandler("APIClient");
        // Every MediaType's mime type is registered with the auth interceptor, so the uploads in
        // uploadGif go through the same auth setup as the JSON calls.
        AuthInterceptor.Builder auth = new AuthInterceptor.Builder(authToken, key).deviceId(identifiers.getDeviceId());
        for (MediaType mediaType : MediaType.values()) {
            auth.addMediaType(mediaType.mimeType);
        }

        // Example: framework "X" 1.2, SDK 30, model "M" and secondary name "Y" with a null version
        // give ".../4.0.6 X/1.2 Android/30 (M) Y".
        StringBuilder ua = new StringBuilder("Sparkclip/" + "4.0.6" + " "
                + frameworkName + "/" + frameworkVersion
                + " Android/" + Build.VERSION.SDK_INT + " (" + Build.MODEL + ")");
        if (secondaryFrameworkName != null) {
            ua.append(" ");
            ua.append(secondaryFrameworkName);
            // A secondary version is written only after a secondary name; a version with no name
            // is dropped.
            if (secondaryFrameworkVersion != null) {
                ua.append("/");
                ua.append(secondaryFrameworkVersion);
            }
        }

        HeadersInterceptor headers = new HeadersInterceptor.Builder()
                .add("Accept", jsonMediaType.toString())
                .add("User-Agent", ua.toString())
                .build();

        RequestMetricsCollector requestMetricsCollector = new RequestMetricsCollector();

        // Application interceptors run in the order added, so auth runs before the header
        // interceptor. The metrics interceptor sees each network request, and the same collector
        // also receives the client's events.
        httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new MetricsInterceptor(requestMetricsCollector))
                .addInterceptor(auth.build())
                .addInterceptor(headers)
                .eventListener(requestMetricsCollector)
                .build();

        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------------------------------------
    // Functionality: Updating shares
    void setBackoff(ForegroundWatcher watcher) {
        // Passing null turns off retry scheduling for all later failures.
        foregroundWatcher = watcher;
    }

    /**
     * Sends share results to /events, with diagnostics metrics attached when there are any. A 5xx
     * status or an IOException hands the results to retryEvents for a retry. A 2xx body is
     * parsed for notifications and referral codes. Any other status is neither parsed nor retried.
     */
    void sendEvents(final List<ShareResult> results, boolean includeNotifications) {
        Map<String, Object> eventsPayload = new HashMap<String, Object>();
        eventsPayload.put("data", results);
        // When collectMetrics returns null, the "metrics" key is left out, so the body is just
        // {"data": [...]}.
        Map<String, Object> debugInfo = Logger.collectMetrics();
        if (debugInfo != null) {
            eventsPayload.put("metrics", debugInfo);
        }
        // The body is serialized here, before posting, so the string sent is fixed now; only the
        // list reference is kept for retryEvents.
        final String body = jsonCodec.toJson(eventsPayload, new TypeToken<Map<String, Object>>(){}.getType());

        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // Uri.Builder.path replaces any path already in baseUrl, while the other requests append
        // to baseUrl as a string.
        builder.path("events");
        // The flag is sent only when it is false; otherwise no query parameter is added at all.
        if (!includeNotifications) {
            builder.appendQueryParameter("includeNotifications", "false");
        }

        final Request request = new Request.Builder()
                .url(builder.toString())
                .post(RequestBody.create(jsonMediaType, body))
                .build();

        // The timestamp is taken before posting, so recordQueueTime measures the time this task
        // spent waiting behind earlier tasks on the handler.
        final long startNanos = System.nanoTime();
        post(new Runnable() {
            @Override
            public void run() {
                // Logger.end() sits in finally so the operation is closed on every exit path,
                // including exceptions.
                Logger.start("http");
                try {
                    Logger.recordQueueTime(startNanos);
                    // The call blocks the handler's thread, so later posted requests wait until
                    // this one finishes.
                    final Response response = httpClient.newCall(request).execute();
                    if (response.code() >= 500) {
                        // Unavailable for some reason, try again later
                        retryEvents(results);
                    } else if (response.code() < 300) {
                        final EventsResponse payload =
                                jsonCodec.fromJson(response.body().string(), EventsResponse.class);
                        handleEventsResponse(payload);
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logError(e);
                    retryEvents(results);
                    Logger.info("Failed to send events: %s", e.getMessage());
                } finally {
                    Logger.end();
                }
            }
        });
    }

    /**
     * Fetches the server's current state of the given shares by referral code, then reports it to
     * the share listener and to the callback on the handler's thread.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback callback) {
        // An empty list returns without calling the callback.
        if (shares.size() == 0) {
            Logger.debug("No shares given for update, ignoring");
            return;
        }

        List<String> shareIds = new ArrayList<String>();
        for (Share share : shares) {
            // Only shares whose referral code has a user id are queried, but every share is marked
            // unsubmitted, including those left out.
            if (share.getReferralCode().getUserId() != null) {
                shareIds.add(share.getReferralCode().toString());
            }
            share.setSubmitted(false);
        }

        // When no share has a user id, the method also returns without calling the callback.
        if (shareIds.size() == 0) {
            Logger.debug("No shares with userId known, skipping update");
            return;
        }

        // Example: two codes whose toString() is "a" and "b" give "?ids=a,b", assuming join places
        // its separator between items; the text goes into the URL unencoded.
        final String query = "?ids=" + ContextUtils.join(shareIds, ",");
        final long startNanos = System.nanoTime();
        // The call site is recorded on the caller's thread, before the work moves to the handler.
        Garlador.ShareCallback.CALL_SITE.set(ContextUtils.callSite("share"));
        post(new Runnable() {
            @Override
            public void run() {
                Logger.start("http");
                try {
                    Logger.recordQueueTime(startNanos);
                    final Request request = new Request.Builder()
                            .url(baseUrl + "/shares" + query)
                            .get()
                            .build();
                    final Response response = httpClient.newCall(request).execute();
                    // A null response is handled like a failure: the callback gets an empty list
                    // and a retry is scheduled.
                    if (response == null) {
                        ContextUtils.runCallback(callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.shares(Collections.<Share>emptyList());
                            }
                        });
                        if (foregroundWatcher != null) {
                            foregroundWatcher.scheduleRetry();
                        }
                    } else {
                        if (response.isSuccessful()) {
                            // On success, notifications are dispatched first. The share listener
                            // hears only a non-empty list, and the callback receives
                            // payload.shares as parsed, which may be null.
                            final SharesPayload payload = jsonCodec.fromJson(
                                    response.body().string(), SharesPayload.class);
                            handleNotifications(payload);
                            if (payload.shares != null && payload.shares.size() > 0) {
                                notifyShares(payload.shares);
                            }
                            ContextUtils.runCallback(callback, new Runnable() {
                                @Override
                                public void run() {
                                    callback.shares(payload.shares);
                                }
                            });
                        } else {
                            // A refused update is handled like a network failure below.
                            response.close();
                            // The response is closed before throwing because the catch block below
                            // has no reference to it.
                            throw new IOException("HTTP " + response.code());
                        }
                        response.close();
                    }
                } catch (IOException e) {
                    Logger.logError(e);
                    Logger.info("Failed to update shares: %s", e.getMessage());
                    // On any IOException, including the status thrown above, the callback still
                    // gets an empty list so the caller gets an answer.
                    ContextUtils.runCallback(callback, new Runnable() {
                        @Override
                        public void run() {
                            callback.shares(Collections.<Share>emptyList());
                        }
                    });
                    if (foregroundWatcher != null) {
                        foregroundWatcher.scheduleRetry();
                    }
                } finally {
                    Logger.end();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Functionality: Uploading media

    void uploadGif(final Context context,
                   final MediaType mediaType,
                   final File mediaFile,
                   final Share share) {
        // Null inputs and shares without a referral code are dropped without notifying any
        // listener.
        if (mediaFile == null || share == null) {
            Logger.info("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        if (share.getReferralCode() == null) {
            Logger.debug("Ignoring gif upload since share doesn't have referral code");
            return;
        }

        final long startNanos = System.nanoTime();
        post(new Runnable() {
            @Override
            public void run() {
                Logger.start("http");
                File copy = null;
                try {
                    Logger.recordQueueTime(startNanos);
                    // Uploads read from a cache copy, which the finally block deletes on every
                    // exit after it is made.
                    copy = ContextUtils.copyToCache(context, mediaFile);
                    if (copy == null) {
                        Logger.debug("Failed to copy media for upload, aborting");
                        // The return still runs the finally block. Since copy is null here, only
                        // Logger.end() runs.
                        return;
                    }

                    // Example: shareId "s1" and mediaId "m2" give "/gifs?shareId=s1&mediaId=m2".
                    String query = String.format(Locale.US, "/gifs?shareId=%s&mediaId=%s",
                            share.getShareId(), share.getMediaId());
                    Request request = new Request.Builder()
                            .url(baseUrl + query)
                            .post(RequestBody.create(
                                    okhttp3.MediaType.parse(mediaType.mimeType), copy))
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    // Only 5xx counts as a failure; a 4xx response is closed with no listener call
                    // and no retry.
                    if (!response.isSuccessful() && response.code() >= 500) {
                        // Unavailable for some reason, try again later
                        Logger.logWarning("Failed to upload media, got %d", response.code());
                        notifyMediaUpload(copy, share);
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logError(e);
                    Logger.info("Failed to upload media: %s", e.getMessage());
                    // The copy passed to the media listener is deleted in finally as soon as the
                    // listener returns, so a listener that needs the file must use or copy it
                    // before returning.
                    notifyMediaUpload(copy, share);
                } finally {
                    if (copy != null && !copy.delete()) {
                        Logger.debug("Failed to delete upload file: " + copy.getAbsolutePath());
                    }
                    Logger.end();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Functionality: Uploading shares

    /**
     * Attempts to submit the share object to the server
     *
     * @param share Share object to be submitted; null is logged and ignored
     */
    void uploadShare(final Share share) {
        if (share == null) {
            Logger.info("Error: Attempted to upload share, but was null");
            return;
        }

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("data", share);
        // Produces {"data": share}.
        String requestJson = jsonCodec.toJson(body, new TypeToken<Map<String, Share>>(){}.getType());

        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(jsonMediaType, requestJson))
                .build();

        final long startNanos = System.nanoTime();
        post(new Runnable() {
            @Override
            public void run() {
                Logger.start("http");
                try {
                    Logger.recordQueueTime(startNanos);
                    final Response response = httpClient.newCall(request).execute();
                    // On success the referral code is taken from the response, and the share
                    // listener is told through onSharesUpdated.
                    if (response.isSuccessful()) {
                        final ShareData data = jsonCodec.fromJson(
                                response.body().string(), ShareData.class);
                        storeReferralCode(data);
                        notifyShares(Collections.singletonList(share));
                    } else {
                        Logger.logWarning("Failed to upload share, got %d", response.code());
                        // A 4xx rejection reports the share through onShareUploaded with no retry.
                        // A 5xx schedules a retry with no listener call, and an IOException only
                        // schedules a retry.
                        if (response.code() < 500) {
                            notifyShare(share);
                        } else if (foregroundWatcher != null) {
                            foregroundWatcher.scheduleRetry();
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.logError(e);
                    Logger.info("Failed to submit share: %s", e.getMessage());
                    if (foregroundWatcher != null) {
                        foregroundWatcher.scheduleRetry();
                    }
                } finally {
                    Logger.end();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Functionality: Submit debugging information

    /**
     * Submit debugging data for troubleshooting common issues
     *
     * @param data Debug data blob; null is logged and ignored
     */
    @Override
    public void submitDebugData(Map<String, Object> data) {
        if (data == null) {
            Logger.debug("Ignoring null debug data");
            return;
        }

        // Have a rate limit of once per 30 seconds for debug submissions
        long currentTime = System.currentTimeMillis();
        // Example: with an accepted submission at 100000 ms, a call at 120000 is rejected (20000 <
        // 30000) and one at 130000 is accepted. The time is updated before sending, so a failed
        // send still blocks submissions for 30 seconds.
        if (currentTime - lastDebugSubmitTime < 30000) {
            Logger.debug("Not submitting debug data since it was recently submitted");
            return;
        } else {
            lastDebugSubmitTime = currentTime;
        }

        final String body = jsonCodec.toJson(data);

        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(jsonMediaType, body))
                .build();

        final long startNanos = System.nanoTime();
        post(new Runnable() {
            @Override public void run() {
                Logger.start("http");
                Response response = null;
                try {
                    Logger.recordQueueTime(startNanos);
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Logger.info("Debug data submitted successfully");
                        // Returning here still runs finally but skips the error log below; a
                        // non-2xx response or an IOException falls through and logs the whole
                        // body.
                        return;
                    }
                } catch (IOException e) {
                    Logger.logError(e);
                } finally {
                    // Here response is still null if execute threw.
                    ContextUtils.closeQuietly(response);
                    Logger.end();
                }
                Logger.error("Failed to submit debug data to Sparkclip, you can submit the following blob manually: %s",
                        body);
            }
        });
    }


    // ---------------------------------------------------------------------------------------------
    // Listening for data

    void setReferralListener(ReferralListener listener) {
        // Each setter replaces the previous listener. Every helper that notifies a listener checks
        // it for null first, so null turns that callback off.
        referralListener = listener;
    }

    void setEventsListener(EventsListener listener) {
        eventsListener = listener;
    }

    public void setMediaListener(MediaListener listener) {
        mediaListener = listener;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    /**
     * The code is the first 8 characters of the id, e.g. "abcdefgh1234" gives "abcdefgh"; an id
     * shorter than 8 characters makes substring throw.
     */
    private void storeReferralCode(ShareData data) {
        if (data.getId() != null && referralListener != null) {
            String code = data.getId().substring(0, 8);
            referralListener.onReferralCode(code);
            Logger.debug("Got referral code through share upload: " + data.getId());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Internals

    private void retryEvents(List<ShareResult> results) {
        if (eventsListener != null) {
            eventsListener.onEventsFailed(results);
        }
        if (foregroundWatcher != null) {
            long backoffTime = 300000;
            for (final ShareResult result : results) {
                if (result.details.priority != null) {
                    backoffTime = 10000;
                    break;
                }
            }
            foregroundWatcher.scheduleRetry(backoffTime);
        }
    }

    /**
     * Notifies the media listener, then schedules a retry with the watcher's no-argument backoff.
     */
    private void notifyMediaUpload(File mediaFile, Share share) {
        if (mediaListener != null) {
            mediaListener.onMediaUploadFailed(mediaFile, share);
        }
        if (foregroundWatcher != null) {
            foregroundWatcher.scheduleRetry();
        }
    }

    /**
     * Used after a successful share fetch or upload; notifyShare below is used only when the
     * server rejects an upload with a 4xx.
     */
    private void notifyShares(List<Share> shares) {
        if (shareListener != null) {
            shareListener.onSharesUpdated(shares);
        }
    }

    private void notifyShare(Share share) {
        if (shareListener != null) {
            shareListener.onShareUploaded(Collections.singletonList(share));
        }
    }

    /**
     * Only a non-empty notification list reaches the referral listener.
     */
    private void handleNotifications(SharesPayload payload) {
        if (payload.notifications != null
                && payload.notifications.size() > 0
                && referralListener != null) {
            referralListener.onNotifications(payload.notifications);
        }
    }

    /**
     * All of these steps, including Logger.applyConfig, run only while a referral listener is set.
     */
    private void handleEventsResponse(EventsResponse payload) {
        if (referralListener != null) {
            if (payload.notifications != null && payload.notifications.size() > 0) {
                referralListener.onNotifications(payload.notifications);
            }
            if (payload.referralCode != null) {
                referralListener.onReferralCode(payload.referralCode);
            }
            if (payload.newReferralCode != null) {
                referralListener.onReferralCodeChanged(payload.newReferralCode);
            }
            Logger.applyConfig(payload.diagnosticsConfig);
        }
    }

    /**
     * Every request Runnable passes through here, and the handler runs them one at a time in the
     * order they were posted.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    // ---------------------------------------------------------------------------------------------
    // Classes

    private static class SharesPayload {
        /**
         * Either field stays null when its key is absent from the response.
         */
        @SerializedName(value = "data")
        private List<Share> shares;
        @SerializedName(value = "notifications")
        private List<Event> notifications;
    }

    /**
     * All three methods are called on the handler's thread, from inside the posted request tasks.
     */
    public interface ReferralListener {
        public void onReferralCode(String referralCode);
        public void onNotifications(List<Event> notifications);
        public void onReferralCodeChanged(String referralCode);
    }

    /**
     * Receives the same results list that was sent, before any retry is scheduled.
     */
    public interface EventsListener {
        public void onEventsFailed(List<ShareResult> results);
    }

    /**
     * Called with the cache copy, which is deleted right after this call returns.
     */
    public interface MediaListener {
        public void onMediaUploadFailed(File mediaFile, Share share);
    }

    /**
     * onShareUploaded is called only for a share the server rejected with a 4xx; onSharesUpdated
     * is called after a successful fetch or upload.
     */
    public static interface ShareListener {
        public void onShareUploaded(List<Share> shares);
        public void onSharesUpdated(List<Share> shares);
    }
}
