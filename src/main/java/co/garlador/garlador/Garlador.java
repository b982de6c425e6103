package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Garlador {
    /**
     * Written only inside the synchronized block in start(). It is volatile so a thread that skips
     * the lock still sees a fully constructed instance and never a half-built one.
     */
    private static volatile Garlador instance = null;
    /**
     * Read and cleared only by the constructor. A reset requested after the instance exists has no
     * effect in this process, because instance is never set back to null.
     */
    private static boolean identityReset = false;
    /**
     * Holds a link that arrived before start(). A later link replaces an earlier one, so only the
     * most recent is kept. start() replays it and clears it.
     */
    private static Uri pendingDeepLink = null;

    private final Object lock = new Object();

    private final @NonNull
    Context appContext;
    private final @NonNull
    RecordingManager recordingManager;
    private final @NonNull
    SharingManager sharingManager;
    private final @NonNull
    TargetResolver targetResolver;
    private final @NonNull
    ApiClient apiClient;
    private final @NonNull
    EventDispatcher eventDispatcher;
    private final @NonNull
    ReferralCodeManager referralCodeManager;
    private final @NonNull
    ForegroundWatcher foregroundWatcher;
    private final @NonNull
    LifecycleListener lifecycleListener;

    private ReferralCode referralCode;

    /**
     * Builds every collaborator. The API client must exist and have its events listener set before
     * container.startWorkers(), so that work started there has somewhere to deliver events. A
     * RuntimeException thrown here leaves instance null, and start() logs it.
     */
    Garlador(
            @NonNull final Context context,
            @NonNull final String apiId,
            @Nullable final OnEventsReceivedListener shareListener,
            @Nullable final String pluginVersion,
            @Nullable final String engineVersion
    ) {
        // Telemetry is set up before anything else so that failures in the remaining steps can be
        // reported.
        Logger.setPackageName(context.getPackageName());
        Logger.init();
        final AppConfiguration apiConfig = AppConfiguration.fromEncodedString(apiId);
        // Only the application context is kept, because a singleton that holds an Activity would
        // keep that Activity alive after it is destroyed.
        appContext = context.getApplicationContext();

        final Container container = Container.from(appContext);
        final SharedPreferences sharedPreferences = container.getPreferences();

        referralCodeManager = container.getReferralCodeManager();

        container.initialize();

        final DeviceId deviceIdentity = new DeviceId(context);
        // The identity is regenerated at most once per reset request. The flag is cleared so a
        // later construction keeps the new id.
        if (identityReset) {
            deviceIdentity.regenerateId();
            identityReset = false;
        }
        // Restores the stored clock offset. It falls back to 0 when none has been saved yet.
        Clock.setLocalTimeOffset(sharedPreferences.getLong("garlador-local-time-offset", 0L));

        // "NA" is reported when the package info lookup fails.
        String appVersion = "NA";
        String appPackageName = appContext.getPackageName();
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Keep "NA" as the version
        }

        apiClient = container.createApiClient(
                apiConfig.getId(),
                apiConfig.getSecret(),
                deviceIdentity,
                System.getProperty("garlador.api.url", "https://api.vendor.example"),
                appPackageName,
                appVersion,
                pluginVersion,
                engineVersion
        );

        eventDispatcher = new EventDispatcher(
                apiConfig.getAppIdentifier(), referralCodeManager, sharedPreferences, shareListener
        );
        apiClient.setReferralListener(eventDispatcher);
        Logger.attach(apiClient);

        targetResolver = container.getTargetResolver();

        container.startWorkers();

        recordingManager = container.getRecordingManager();

        sharingManager = container.getSharingManager();

        // Each time the app returns to the foreground, media that has not been uploaded yet is
        // retried, shares that are still pending are synced, and the share targets are refreshed. The
        // watcher is only started later, in scheduleDeferredWork(), so none of this runs during
        // construction.
        foregroundWatcher = new ForegroundWatcher(appContext, new ForegroundWatcher.Callback() {
            @Override
            public void onForeground() {
                sharingManager.retryPendingMedia();
                sharingManager.uploadPendingShares();
                targetResolver.refresh();
            }
        });
        apiClient.setBackoff(foregroundWatcher);

        lifecycleListener = container.getLifecycleListener(appContext);

        ActivityTracker tracker = new ActivityTracker(lifecycleListener);
        ((Application) appContext).registerActivityLifecycleCallbacks(tracker);

        // When start() is called from an Activity that is already running, the callbacks
        // registered above have missed its create, start and resume. They are replayed here so the
        // tracker sees the current activity.
        if (context instanceof Activity) {
            tracker.onActivityCreated((Activity) context, null);
            tracker.onActivityStarted((Activity) context);
            tracker.onActivityResumed((Activity) context);
        }

        String hostVersion = readVersionName(context);
        if (hostVersion != null) {
            Logger.logValue("hostVersion", hostVersion);
        }

        // The broadcast is only registered on API 22 and above, the level from which the platform
        // chooser can report the chosen target through an IntentSender. Below that, no selection
        // broadcast is received.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            IntentFilter intentFilter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            IntentSelectedReceiver receiver = new IntentSelectedReceiver(sharingManager);
            appContext.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Runs once, on the thread that created the instance, after it has been published. Cleanup is
     * queued through post() instead of being run inline here. Leftover recordings are always
     * removed. Other stale data is removed only when completed recordings are not being kept.
     */
    private void scheduleDeferredWork() {
        foregroundWatcher.start();

        apiClient.post(new Runnable() {
            @Override
            public void run() {
                ContextUtils.deleteDirectory(ContextUtils.getUploadDir(appContext));
            }
        });

        sharingManager.post(new Runnable() {
            @Override
            public void run() {
                ContextUtils.deleteDirectory(ContextUtils.getShareMediaDir(appContext));
            }
        });

        // The recordings on disk now are from earlier runs; one started after start() is not
        // among them. The check is queued behind the caller's current work on the main thread, so
        // that a setKeepCompletedRecordings() call right after start() is seen.
        final File[] staleRecordings = new File(ContextUtils.getGarladorDirectory(appContext), "recordings").listFiles();
        final Runnable cleanup = new Runnable() {
            @Override
            public void run() {
                if (!recordingManager.isEnabled()) {
                    ContextUtils.deleteStaleData(staleRecordings);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sharingManager.post(cleanup);
            }
        });
    }

    @Nullable
    private String readVersionName(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;

        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
        }

        return versionName;
    }

    /**
     * Start the SDK.
     */
    @Keep
    @Nullable
    public static Garlador start(
            @NonNull Context context,
            @NonNull String apiId
    ) {
        return start(context, apiId, null, null, null);
    }

    /**
     * Start the SDK.
     */
    @Keep
    @Nullable
    public static Garlador start(
            @NonNull Context context,
            @NonNull String apiId,
            @Nullable OnEventsReceivedListener shareListener
    ) {
        return start(context, apiId, shareListener, null, null);
    }

    /**
     * Start the SDK. Only the first call creates the instance; a deep link received
     * before the first start is handled here.
     *
     * @param apiId         {@link String} that authenticates your application.
     * @param shareListener {@link OnEventsReceivedListener} to be notified of events.
     * @param pluginVersion the Engine SDK plugin version
     * @param engineVersion the Engine version
     */
    @Keep
    @Nullable
    public static Garlador start(
            @NonNull Context context,
            @NonNull String apiId,
            @Nullable OnEventsReceivedListener shareListener,
            @Nullable String pluginVersion,
            @Nullable String engineVersion
    ) {
        // Every call replays a pending deep link, not only the first call. Any RuntimeException is
        // logged and not rethrown, so the result can be null when construction failed.
        long t1 = System.nanoTime();
        try {
            if (instance == null) {
                // Only the thread that actually constructed the instance schedules the deferred
                // work, so it runs exactly once. It happens outside the lock to keep the lock held
                // briefly.
                boolean isFirstStart = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        instance = new Garlador(context, apiId, shareListener, pluginVersion, engineVersion);
                        isFirstStart = true;
                    }
                }
                if (isFirstStart) {
                    instance.scheduleDeferredWork();
                }
            }

            // The link is cleared after it is handled. If handleDeepLink() fails it returns false
            // rather than throwing, so the link is still dropped.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }

            Logger.logTiming("start", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
        return instance;
    }

    /**
     * Handles a deep link URL.
     *
     * @return True if the URL was handled, or False if the call failed, the SDK has not
     * been started yet, or the URL was not recognized.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri appLink) {
        // A null link and a link that fails the URI check both return false without touching the
        // pending link.
        long t1 = System.nanoTime();
        if (appLink == null) return false;
        try {
            if (!ContextUtils.isGarladorUri(appLink)) {
                Log.d("Garlador", String.format(Locale.ENGLISH,
                        "Ignoring apparently non-Garlador Uri: %s", appLink.toString()));
                return false;
            }

            Garlador instance = getInstance();
            // Returns false even though the link is kept for start() to replay.
            if (instance == null) {
                // Not started yet: keep the URL until start() is called.
                pendingDeepLink = appLink;
                Logger.log("Saving pre-start() url for later");
                return false;
            }

            Event.ParsedLink parsedLink = Event.parseUri(appLink, instance.referralCodeManager);
            Event linkEvent = new Event(EventType.LINK_CLICKED, false, parsedLink);

            // The referral code replaces any earlier one. If the event data holds a value of
            // another type, the cast throws and the call returns false.
            instance.referralCode = linkEvent.getReferralCode();
            instance.lifecycleListener.startSession(appLink, true);

            instance.eventDispatcher.onNotifications(Collections.singletonList(linkEvent));

            Logger.logTiming("handleDeepLink", t1);

            return true;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Start capturing video frames of a specified {@link View}.
     *
     * @param view the {@link View} to record live video frames
     */
    @Keep
    public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    /**
     * Start capturing video frames of a specified {@link View}.
     *
     * @param view   the {@link View} to record live video frames
     * @param config {@link RecordingConfig} to use for the live video instead of the default config
     */
    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        // Recording needs API 18. Below that, this call and the other recording calls only log a
        // warning and do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return;
        }

        long t1 = System.nanoTime();
        try {
            recordingManager.startRecordingAsync(view, config);
            Logger.logTiming("startRecording", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Stop recording.
     */
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return;
        }

        long t1 = System.nanoTime();
        try {
            recordingManager.releaseRecordingAsync();
            // Recording handles are released only above API 25. The same rule applies in
            // pauseRecording().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.releaseRecordingHandles();
            }
            Logger.logTiming("stopRecording", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Register a score change of one point.
     */
    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Register a score change.
     *
     * @param score The number of points scored
     */
    @Keep
    public void registerScoreChange(int score) {
        long t1 = System.nanoTime();
        recordingManager.registerScoreChange(score);
        Logger.logTiming("registerScoreChange", t1);
    }

    /**
     * Pause recording and return a view previewing the default recording.
     *
     * @return a {@link GifImageView}, or {@code null} on devices with API level below 18
     * or if no preview is available.
     */
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        // Passes the empty string, the same value getNumberOfFrames() substitutes for null.
        return renderPreviewOfGif("");
    }

    /**
     * Pause recording and return a view previewing the given recording.
     *
     * @param recording identifier for the source recording
     * @return a {@link GifImageView}, or {@code null} on devices with API level below 18
     * or if no preview is available.
     */
    @Keep
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String recording) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return null;
        }

        // Recording stays paused even when no preview can be produced. The timing is only logged
        // when a view is actually created.
        pauseRecording();

        GifImageView gifImageView = null;
        long t1 = System.nanoTime();
        try {
            PreviewData gifData = getPreviewDataForRecording(recording);
            if (gifData != null) {
                gifImageView = new GifImageView(appContext, gifData);
                Logger.logTiming("renderPreviewOfGif", t1);
            }
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
        return gifImageView;
    }

    /**
     * @return the number of frames of the specified recording.
     */
    @Keep
    public int getNumberOfFrames(@Nullable String recording) {
        // A null name is mapped to the empty string before the lookup.
        if (recording == null) {
            recording = "";
        }
        return recordingManager.getFrameCount(recording);
    }

    @Keep
    public int getFrameRate(@Nullable String recording) {
        return recordingManager.getOrCreateRecording(new RecordingConfig().id(recording == null ? "" : recording)).getFrameRate();
    }

    /**
     * @return a {@link PreviewData} that can be used to create a {@link GifImageView},
     * or {@code null} on devices with API level below 18 or on failure.
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String recording) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return null;
        }

        PreviewData previewData = null;

        // The span is ended in finally, so it is closed even when building the preview throws.
        Logger.start("preview");
        try {
            previewData = recordingManager.getPreviewData(recording, eventDispatcher.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
        return previewData;
    }

    /**
     * Set the default {@link RecordingConfig}.
     *
     * @param recordingConfig {@link RecordingConfig} to set as default
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig recordingConfig) {
        recordingManager.setConfig(recordingConfig);
    }

    /**
     * Get the default {@link RecordingConfig}.
     *
     * @return the default {@link RecordingConfig} used
     */
    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getConfig();
    }

    /**
     * Set the default {@link ShareConfig} to be used when sharing content.
     *
     * @param shareConfig {@link ShareConfig} to set as default
     */
    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig shareConfig) {
        sharingManager.setShareConfig(shareConfig);
    }

    /**
     * Get the default {@link ShareConfig} used when sharing content.
     *
     * @return the default {@link ShareConfig} used
     */
    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return sharingManager.getShareConfig();
    }

    /**
     * Controls preservation of completed recordings.
     *
     * @param keepRecordings Set to {@code true} to preserve recordings for later use.
     */
    @Keep
    public void setKeepCompletedRecordings(boolean keepRecordings) {
        recordingManager.setEnabled(keepRecordings);
    }

    /**
     * Capture a video frame of a specified {@link View}.
     *
     * @param view the {@link View} to take a record video frame
     */
    @Keep
    public void captureFrame(@Nullable View view) {
        this.captureFrame(view, null, false);
    }

    /**
     * Capture a video frame of a specified {@link View}.
     *
     * @param view         the {@link View} to take a record video frame
     * @param recordingCfg {@link RecordingConfig} to use for the video instead of the default config
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingCfg) {
        this.captureFrame(view, recordingCfg, false);
    }

    /**
     * Capture a video frame of a specified {@link View}.
     *
     * @param view             the {@link View} to take a record video frame
     * @param recordingCfg     {@link RecordingConfig} to use for the video instead of the default config
     * @param newFrameProvided pass in {@code true} to submit a new frame
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingCfg, boolean newFrameProvided) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return;
        }

        long t1 = System.nanoTime();
        try {
            recordingManager.captureFrame(view, recordingCfg, newFrameProvided);
            Logger.logTiming("captureFrame", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }

    }

    /**
     * Pause recording.
     */
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return;
        }

        long t1 = System.nanoTime();
        try {
            recordingManager.pauseRecordingAsync();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.releaseRecordingHandles();
            }
            Logger.logTiming("pauseRecording", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Delete the specified recording.
     *
     * @param recording identifier for the recording
     */
    @Keep
    public void deleteRecording(@Nullable String recording) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logWarning("Recording and encoding require at least API 18");
            return;
        }

        long t1 = System.nanoTime();
        try {
            recordingManager.deleteRecording(recording);
            Logger.logTiming("deleteRecording", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Set the color table of the GIF.
     *
     * @param gifColorTable an instance of a {@link GifColorTable} model
     */
    @Keep
    public void setGifColorTable(@NonNull GifColorTable gifColorTable) {
        // This is a static setting, so it applies to every instance and recording in the process.
        GifSettings.colorTable = gifColorTable;
    }

    /**
     * Pause recording and share the recording.
     *
     * @param activity the {@link Activity} context to launch the share activity
     */
    @Keep
    public void share(@NonNull Activity activity) {
        this.shareInternal(activity, null, null);
    }

    /**
     * Pause recording and share the recording using the given config.
     *
     * @param activity    the {@link Activity} context to launch the share activity
     * @param shareConfig the specified {@link ShareConfig} to be used
     */
    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        this.shareInternal(activity, shareConfig, null);
    }

    /*package*/
    void shareInternal(@Nullable Activity activity, @Nullable ShareConfig shareConfig, @Nullable Bundle bundle) {
        // Every share path pauses recording before handing off to the sharing manager, and ends
        // its span in finally.
        Logger.start("share");
        try {
            recordingManager.pauseRecordingAsync();
            sharingManager.share(
                    activity,
                    shareConfig,
                    eventDispatcher.getSharingUrlPath(),
                    null,
                    bundle);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
    }

    /**
     * Pause recording and share the recording via Facebook Messenger.
     *
     * @param activity the {@link Activity} context to launch the Facebook Messenger share activity
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity) {
        this.shareToMessenger(activity, null);
    }

    /**
     * Pause recording and share the recording via Twitter.
     *
     * @param activity the {@link Activity} context to launch the Twitter share activity
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity) {
        this.shareToTwitter(activity, null);
    }

    /**
     * Pause recording and share the recording via messaging.
     *
     * @param activity the {@link Activity} context to launch the messaging share activity
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        this.shareToMessages(activity, null);
    }

    /**
     * Pause recording and share the recording via email.
     *
     * @param activity the {@link Activity} context to launch the email share activity
     */
    @Keep
    public void shareToMail(@NonNull Activity activity) {
        this.shareToMail(activity, null);
    }

    /**
     * Pause recording and share the recording via Facebook Messenger.
     *
     * @param activity    the {@link Activity} context to launch the Facebook Messenger share activity
     * @param shareConfig the {@link ShareConfig} to be used
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Logger.start("share");
        try {
            recordingManager.pauseRecordingAsync();
            sharingManager.shareViaMessenger(activity, shareConfig, eventDispatcher.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
    }

    /**
     * Pause recording and share the recording via Twitter.
     *
     * @param activity    the {@link Activity} context to launch the Twitter share activity
     * @param shareConfig the {@link ShareConfig} to be used
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Logger.start("share");
        try {
            recordingManager.pauseRecordingAsync();
            sharingManager.shareViaTwitter(activity, shareConfig, eventDispatcher.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
    }

    /**
     * Pause recording and share the recording via messaging.
     *
     * @param activity    the {@link Activity} context to launch the messaging share activity
     * @param shareConfig the {@link ShareConfig} to be used
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Logger.start("share");
        try {
            recordingManager.pauseRecordingAsync();
            sharingManager.shareViaMessaging(activity, shareConfig, eventDispatcher.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
    }

    /**
     * Pause recording and share the recording via email.
     *
     * @param activity    the {@link Activity} context to launch the email share activity
     * @param shareConfig the {@link ShareConfig} to be used
     */
    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Logger.start("share");
        try {
            recordingManager.pauseRecordingAsync();
            sharingManager.shareViaEmail(activity, shareConfig, eventDispatcher.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.end();
        }
    }

    /**
     * Get the shares, optionally registering a {@link ShareCallback}.
     *
     * @param callback pass in an instance of a {@link ShareCallback}
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback) {
        return this.getShares(callback, null);
    }

    /**
     * Get the shares accepted by the filter, optionally registering a {@link ShareCallback}.
     *
     * @param callback pass in an instance of a {@link ShareCallback}
     * @param filter   pass in a {@link ShareFilter}, or null for no filtering
     * @return the shares, or an empty list on failure
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        long t1 = System.nanoTime();
        try {
            // The callback reference is replaced only when a callback is given. Passing null
            // leaves any earlier reference in place.
            if (callback != null) {
                ShareCallback.CALL_SITE.set(ContextUtils.callSite("ShareCallback"));
            }

            List<Share> shares = sharingManager.getShares(callback, filter);
            Logger.logTiming("getShares", t1);
            return shares;
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
        // Reached only after a failure. Callers always receive a list, never null.
        return Collections.emptyList();
    }

    /**
     * Delete the shares accepted by the filter.
     *
     * @param filter pass in the instance of a {@link ShareFilter} that accepts the
     *               shares to delete.
     */
    @Keep
    public void deleteShares(@NonNull Garlador.ShareFilter filter) {
        long t1 = System.nanoTime();
        try {
            sharingManager.deleteShares(filter);
            Logger.logTiming("deleteShares", t1);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Set the {@link ShareListener} to be notified about share actions.
     *
     * @param shareListener the instance of a {@link ShareListener}.
     */
    @Keep
    public void setShareListener(@Nullable ShareListener shareListener) {
        // The listener is kept by the container's share manager.
        Container.getInstance().getShareManager().setShareListener(shareListener);
    }

    /**
     * Regenerate the identity of the user on the next {@link #start(Context, String)}.
     */
    @Keep
    public static void resetIdentity() {
        // Takes effect only when the next instance is constructed (see identityReset).
        Garlador.identityReset = true;
    }

    @Nullable
    Context getAppContext() {
        return appContext;
    }

    /**
     * Set the screen capture method used
     *
     * @param captureMethod method to set
     */
    @Keep
    public void setCaptureMethod(CaptureMethod captureMethod) {
        // Passes a scale of 0.
        setCaptureMethod(captureMethod, 0);
    }

    /**
     * Set the screen capture method used
     *
     * @param captureMethod method to set
     * @param scale         scale of the captured image
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    public void setCaptureMethod(CaptureMethod captureMethod, double scale) {
        long t1 = System.nanoTime();

        try {
            // The API check sits inside the try, so the warning path still skips the timing log.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.logWarning("Recording and encoding require at least API 18");
                return;
            }

            FrameCapturer frameCapturer = null;

            // A null captureMethod throws here, and the exception is caught and logged. Any value
            // not listed leaves frameCapturer null, so nothing changes.
            switch (captureMethod) {
                case VIEW:
                    frameCapturer = new ViewFrameCapturer(scale);
                    break;
                case OPENGLES2:
                    frameCapturer = new OpenGLScreenCapture(2, scale);
                    break;
                case OPENGLES3:
                    frameCapturer = new OpenGLScreenCapture(3, scale);
                    break;
            }

            if (frameCapturer != null) {
                // The capturer is stored statically and applies to all later recordings.
                RecordingManager.setFrameCapturer(frameCapturer);
                Logger.logTiming("setCaptureMethod", t1);
            }
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * @return the {@link Garlador} instance or {@code null} if {@link Garlador} has not been started up yet.
     */
    @Keep
    @Nullable
    public static Garlador getInstance() {
        // Returns null until start() has completed successfully.
        return instance;
    }

    /**
     * Set the listener that receives the user identifier.
     *
     * @param listener the {@link OnUserIdReceivedListener} to notify
     */
    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener listener) {
        eventDispatcher.requestUserId(listener);
    }

    @Keep
    public static void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }

    @Keep
    public static void submitDebugData(@Nullable String message) {
        Logger.submitDebugData(message);
    }

    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    /**
     * Selects which FrameCapturer setCaptureMethod() installs.
     */
    @Keep
    public enum CaptureMethod {
        /**
         * Capture the View.
         */
        VIEW,
        /**
         * Capture the contents of an OpenGL ES 2.0 context.
         */
        OPENGLES2,
        /**
         * Capture the contents of an OpenGL ES 3.0 context.
         */
        OPENGLES3;
    }

    /**
     * Receives events from the dispatcher, including the link-clicked event built in
     * handleDeepLink().
     */
    @Keep
    public interface OnEventsReceivedListener extends BaseCallback {
        /**
         * Called with received events.
         *
         * @param events a {@link List} of {@link Event}s
         */
        void onEventsReceived(@NonNull List<Event> events);
    }

    @Keep
    public interface OnUserIdReceivedListener extends BaseCallback {
        /**
         * Called with the identifier of the user.
         *
         * @param userId identifier of the user
         */
        void onUserIdReceived(@NonNull String userId);
    }

    @Keep
    public interface ShareCallback extends BaseCallback {
        /**
         * Called with a {@link List} of shares.
         *
         * @param shares {@link List} of shares
         */
        void shares(@NonNull List<Share> shares);
    }

    /**
     * A filter for shares.
     */
    @Keep
    public interface ShareFilter {

        /**
         * Return {@code true} if the filter should accept the {@link Share} currently being processed.
         *
         * @param share {@link Share} to determine whether it should be accepted or not
         * @return {@code true} to accept the share
         */
        boolean accept(@NonNull Share share);
    }

    @Keep
    public interface ShareListener extends BaseCallback {
        /**
         * Called when a share was completed.
         */
        void didCompleteShare();

        /**
         * Called when a share was dismissed.
         */
        void didDismissShare();

        /**
         * Called when a share was possibly completed.
         */
        void didPossiblyCompleteShare();
    }
}
