/*
 * Builds and launches share intents that carry a recorded media file or fallback image plus a
 * referral link, and keeps a local JSON store of shares in SharedPreferences. share() debounces
 * calls, then posts buildShareIntent to a dedicated handler thread. That method gets the
 * recording, encodes or falls back, uploads and saves the share, and wraps a chooser intent inside
 * an intent for ShareActivity. queryTargetIntents makes one explicit send intent per resolved
 * target, choosing text only, MP4 or the target's own media type from static package sets.
 * ApiClient callbacks mark shares submitted and upsert them, and failed media moves to a retry
 * directory for retryPendingMedia.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Pair;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Registers itself with ApiClient as share and media listener in the constructor, and gets
 * onChannelSelected calls from IntentSelectedReceiver.
 */
class SharingManager implements ApiClient.MediaListener, ApiClient.ShareListener, IntentSelectedReceiver.ChannelCallback {
    /**
     * Static, so the debounce window is shared by all instances; a share is refused only while the
     * flag is set and fewer than this many milliseconds have passed.
     */
    private static long shareDebounceMs = 2000L;
    /**
     * SystemClock.elapsedRealtime() of the last accepted share, read and written only under the
     * SharingManager.class lock.
     */
    private static long lastShareTimeMs;

    /**
     * Set by share() and cleared only by resetShareInProgress(), both under the class lock.
     */
    private static boolean shareInProgress = false;

    /**
     * Exact package names whose send intent gets no file. Every access locks on the set, because
     * buildShareIntent adds and removes the chat packages per share.
     */
    private static final Set<String> textOnlyPackages = new HashSet<>();

    /**
     * The four lists below hold substrings, not full names; queryTargetIntents keeps a target when
     * its package contains any entry, and also compares the list by reference to log the channel.
     */
    private static final List<String> messengerPackages = new ArrayList<>();
    private static final List<String> emailPackages = new ArrayList<>();
    private static final List<String> messagingPackages = new ArrayList<>();
    /**
     * Filled on the share thread by the constructor only when MP4 is supported; those packages get
     * the MP4 file instead of their target's media type.
     */
    private static final Set<String> mp4Packages = new HashSet<>();
    /**
     * Send intents to these packages get FLAG_ACTIVITY_NEW_TASK.
     */
    private static final Set<String> flagNewTaskPackages = new HashSet<>();
    /**
     * Seeds textOnlyPackages; a MEDIA-strategy share takes these out so they receive a file, and
     * any other strategy puts them back.
     */
    private static final Set<String> chatPackages = new HashSet<>();
    private static final List<String> twitterPackages = new ArrayList<>();

    /**
     * Looper thread named "ShareThread"; everything posted here runs in posting order, which the
     * share building and grant handling depend on.
     */
    private final Handler handler;

    private final Context appContext;

    private final Gson jsonCodec;
    private final ReferralCodeManager referralCodeManager;
    private final RecordingManager recordingManager;
    private final ApiClient apiClient;
    private final Analytics eventLogger;
    private final SharedPreferences preferences;
    private final Session session;
    private TargetResolver targetResolver;
    /**
     * Volatile because setShareConfig may run on another thread than share(), which reads it; it
     * is never null.
     */
    private volatile ShareConfig shareConfig;
    /**
     * Package the user picked in the chooser, set by onChannelSelected.
     */
    private String pendingChannel;
    /**
     * The read grants given to share targets with grantUriPermission, as package and Uri. Only
     * used on the share thread.
     */
    private final Set<Pair<String, Uri>> uriGrants = new HashSet<>();

    static {
        // Chat packages start in textOnlyPackages, so until a MEDIA share runs they receive text
        // only.
        chatPackages.add("com.facebook.katana"); // Facebook
        chatPackages.add("com.facebook.lite"); // Facebook Lite
        chatPackages.add("com.facebook.mlite"); // Facebook Messenger Lite
        chatPackages.add("com.facebook.orca"); // Facebook Messenger
        chatPackages.add("com.linecorp.linelite"); // Lite version of LINE
        chatPackages.add("jp.naver.line.android"); // LINE
        chatPackages.add("kik.android"); // Kik
        chatPackages.add("com.snapchat.android"); // Snapchat
        chatPackages.add("com.reddit.frontpage"); // Reddit
        chatPackages.add("com.kakao.talk"); // KakaoTalk
        chatPackages.add("com.tencent.mm"); // WeChat

        synchronized (textOnlyPackages) {
            textOnlyPackages.addAll(chatPackages);
            textOnlyPackages.add("com.skype.raider");  // Skype
            textOnlyPackages.add("com.Slack");         // Slack
            textOnlyPackages.add("com.zhihu.android"); // Zhihu
            textOnlyPackages.add("me.bluemail.mail");  // BlueMail
        }

        // "facebook.orca" matches "com.facebook.orca" by substring; "gm" matches
        // "com.google.android.gm" and any other package that contains "gm".
        messengerPackages.add("facebook.orca");
        messengerPackages.add("facebook.mlite");
        emailPackages.add("email");
        emailPackages.add("mail");
        emailPackages.add("gm");
        emailPackages.add("outlook");
        emailPackages.add("k9");
        messagingPackages.add("messaging");
        messagingPackages.add("mms");
        messagingPackages.add("sms");
        messagingPackages.add("conversations");
        twitterPackages.add("twitter");

        flagNewTaskPackages.add("com.discord");
        flagNewTaskPackages.add("com.snapchat.android");
        flagNewTaskPackages.add("com.facebook.lite");
    }

    /**
     * Takes its collaborators from the Container singleton, so the Container must be set up first.
     */
    public SharingManager(Context context) {

        shareConfig = new ShareConfig();

        appContext = context;
        Container container = Container.getInstance();
        jsonCodec = container.getJsonCodec();
        referralCodeManager = container.getReferralCodeManager();
        recordingManager = container.getRecordingManager();
        apiClient = container.getApiClient();
        apiClient.setShareListener(this);
        apiClient.setMediaListener(this);
        eventLogger = container.getAnalytics();
        session = container.getSession();
        preferences = Container.getInstance().getPreferences();

        handler = ContextUtils.createHandler("ShareThread");
        targetResolver = container.getTargetResolver();

        // The MP4 check runs on the share thread; because share building is posted to the same
        // handler later, mp4Packages is filled before this instance builds any share.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (MediaType.MP4.isSupported(context)) {
                    // Apps that are sent MP4 instead of the target's default media type
                    mp4Packages.add("com.facebook.katana"); // Facebook
                    mp4Packages.add("com.facebook.lite"); // Facebook
                    mp4Packages.add("com.instagram.android"); // Instagram
                    mp4Packages.add("com.linecorp.linelite");
                    mp4Packages.add("com.tencent.androidqqmail");
                    mp4Packages.add("com.twitter.android");
                    mp4Packages.add("com.zing.zalo");
                    mp4Packages.add("jp.naver.line.android"); // Line
                    mp4Packages.add("com.viber.voip"); // Viber
                    mp4Packages.add("com.imgur.mobile"); // Imgur
                    mp4Packages.add("kik.android"); // Kik
                }
            }
        });
    }

    /**
     * A null config is replaced by a default ShareConfig, which keeps getShareConfig non-null.
     */
    void setShareConfig(@Nullable ShareConfig shareConfig) {
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull ShareConfig getShareConfig() {
        return shareConfig;
    }

    @Nullable String getPendingChannel() {
        return pendingChannel;
    }

    void setPendingChannel(@Nullable String pendingChannel) {
        this.pendingChannel = pendingChannel;
    }

    /**
     * Runs the task on the share thread after anything already posted.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Hands ShareActivity's result to the share manager, which records it and tells the share
     * listener.
     */
    void handleShareResult(boolean success, @Nullable String shareId) {
        Container.getInstance().getShareManager().recordShare(success, shareId);
    }

    /**
     * Revokes the read grants that every listed target got on the shared media. The app the user
     * chose keeps the grant its share intent carried, since revoking by package (API 26) only
     * takes back grantUriPermission grants. Runs on the share thread, after any share being built.
     */
    @RequiresApi(26)
    void releaseRecordingHandles() {
        post(new Runnable() {
            @Override
            public void run() {
                for (Pair<String, Uri> grant : uriGrants) {
                    appContext.revokeUriPermission(grant.first, grant.second, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Clearing after revoking stops the next call from revoking the same grants again;
                // grants added by later shares wait for the next release.
                uriGrants.clear();
            }
        });
    }

    /**
     * The debounce and config merge run on the caller's thread; building the intent and starting
     * it run on the share thread. A null packages list offers every resolved target.
     */
    public void share(@Nullable final Activity activity, @Nullable final ShareConfig config, @NonNull final String source, @Nullable final List<String> packages, @Nullable final Bundle customTrackingInfo) {
        synchronized (SharingManager.class) {
            long now = SystemClock.elapsedRealtime();
            // With the flag set, last share at 10000 and now 11500, the gap of 1500 is under 2000,
            // so the call returns; at 12500 the gap is 2500 and the share proceeds even though the
            // flag is still set.
            if (shareInProgress && now - lastShareTimeMs < shareDebounceMs) {
                Logger.error("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareTimeMs = now;
        }

        // The start time is stored on ShareActivity and given to Logger.startAt, so the full share
        // timing begins before the thread hop.
        final long startNanos = ShareActivity.fullShareTimeNanos = System.nanoTime();
        // Merging here fixes the config for this share, so a setShareConfig call made before the
        // task runs does not change it.
        final ImmutableShareConfig immutableConfig = shareConfig.merge(config);
        post(new Runnable() {
            @Override
            public void run() {
                // Starts the ShareActivity wrapper from the given activity, or from the
                // application context when activity is null.
                Logger.start("SharingManager.share");
                try {
                    Logger.startAt(startNanos);
                    Intent intent = buildShareIntent(immutableConfig, source, packages, customTrackingInfo);
                    (activity != null ? activity : appContext).startActivity(intent);
                    String sessionId = session.getId();
                    eventLogger.track(ShareResult.shareStarted(sessionId, referralCodeManager.getCode().getShareId()));
                } catch (RuntimeException e) {
                    Logger.logError(e);
                } finally {
                    Logger.end();
                }
            }
        });
    }

    /**
     * Clears the share-in-progress flag.
     */
    static void resetShareInProgress() {
        // Uses the same class lock as share() so the flag and timestamp change together.
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Order matters: the media id goes onto the share first, then createShareUri sets the referral
     * code, which persistShares needs to keep the share, then upload and save, then the chooser.
     * Returns an intent for ShareActivity carrying the chooser and the share id.
     */
    @NonNull
    Intent buildShareIntent(@NonNull ImmutableShareConfig config, @NonNull String source, @Nullable List<String> packages, @Nullable Bundle customTrackingInfo) {
        Share share = config.getShare();
        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        final StrategySettings settings = this.recordingManager.getOrCreateRecording(recordingConfig);
        if (settings.getMediaId() == null) {
            // Set the mediaId to null if there's no GIF
            settings.setMediaId(null);
        }
        share.setMediaId(settings.getMediaId());

        // Generates a new referral code for every share and sets it on the share.
        Uri uri = createShareUri(share, source);

        // Only logged; it is true when the share's URL differs from "/".
        boolean hasUrl = !Uri.parse("/").equals(share.getUrl());
        Logger.logValue("hasUrl", hasUrl);

        File fallbackImage = null;
        Logger.logValue("media", "no-source");
        if (settings.isMediaReady()) {
            List<MediaEncoder> encoders = MediaEncoder.all();
            // The barrier is sized to the encoder count and passed to each encoder; with one or no
            // encoder it is null.
            final CyclicBarrier cyclicBarrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
            for (MediaEncoder encoder : encoders) {
                encodeMedia(encoder, settings, config, share, cyclicBarrier);
            }
            Logger.logValue("media", "encode");
        } else {
            // No ready media: a drawable resource id other than 0 takes precedence over an asset
            // path. If neither is set, fallbackImage stays null and every target gets text only.
            share.applyGifFallback();

            // No recording, use fallback image
            if (config.getFallbackImage() != 0) {
                // Fallback image from Drawable resource
                fallbackImage = ContextUtils.drawableToFile(appContext, config.getFallbackImage());
                Logger.logValue("fallback", "bitmap");
            } else if (config.getFallbackImageAsset() != null) {
                // Fallback image from Asset resource
                fallbackImage = ContextUtils.assetToFile(appContext, config.getFallbackImageAsset());
                Logger.logValue("fallback", "path");
            }
        }

        // Runs after the referral code and media id are set, so the uploaded and stored share
        // carry them.
        apiClient.uploadShare(share);
        saveShare(share);

        String message = config.getMessage();
        String shareUrl = uri.toString();

        String messageText = buildMessage(message, shareUrl);
        String htmlText = buildHtmlText(message, shareUrl);

        // Packages left in textOnlyPackages get text only. A MEDIA share removes the chat apps so
        // they receive a file. Any other strategy puts them back, and the other entries always
        // stay.
        if (config.getStrategy() == SharingStrategy.MEDIA) {
            // queryTargetIntents copies the set under this same lock, so it sees either the full
            // change or none.
            synchronized (textOnlyPackages) {
                textOnlyPackages.removeAll(chatPackages);
            }
        } else {
            synchronized (textOnlyPackages) {
                textOnlyPackages.addAll(chatPackages);
            }
        }

        // Built after the text-only set is updated, so this share's targets see it.
        Intent shareIntent = createChooserIntent(settings, messageText, htmlText, share.getShareId(), fallbackImage, packages, customTrackingInfo);
        Intent activityIntent = new Intent(appContext, ShareActivity.class);
        activityIntent.putExtra("EXTRA_SHARE_INTENT", shareIntent);
        activityIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return activityIntent;
    }

    /**
     * Each shareVia method passes its static list itself; queryTargetIntents logs the channel only
     * when it gets that same list object.
     */
    void shareViaMessenger(@Nullable final Activity activity, @Nullable final ShareConfig config, @NonNull final String source) {
        share(activity, config, source, messengerPackages, null);
    }

    void shareViaTwitter(@Nullable final Activity activity, @Nullable final ShareConfig config, @NonNull final String source) {
        share(activity, config, source, twitterPackages, null);
    }

    void shareViaMessaging(@Nullable final Activity activity, @Nullable final ShareConfig config, @NonNull final String source) {
        share(activity, config, source, messagingPackages, null);
    }

    void shareViaEmail(@Nullable final Activity activity, @Nullable final ShareConfig config, @NonNull final String source) {
        share(activity, config, source, emailPackages, null);
    }

    /**
     * The link host comes from a string resource, with a default when the resource class cannot
     * load; a new referral code is generated on each call.
     */
    private Uri createShareUri(Share share, String source) {
        ReferralCode referralCode = referralCodeManager.generateCode();
        share.setReferralCode(referralCode);
        String shortLinkHost;
        try {
            shortLinkHost = appContext.getResources().getString(R.string.garlador_host);
        } catch (NoClassDefFoundError e) {
            Logger.log("Failed to load link domain from string resources, using default");
            shortLinkHost = "share-links.example";
        }
        return share.buildUrl(referralCode, shortLinkHost, source);
    }

    /**
     * With no targets, returns a plain system chooser for the fallback image or the existing GIF.
     * Otherwise the last target becomes the chooser's main intent and the rest go in
     * EXTRA_INITIAL_INTENTS.
     */
    private Intent createChooserIntent(@NonNull StrategySettings settings, @NonNull String messageText, @NonNull String htmlText, @NonNull String shareID, @Nullable File fallbackImage, @Nullable List<String> packages, @Nullable Bundle customTrackingInfo) {
        long startNano = System.nanoTime();
        final Set<LabeledIntent> targetIntents = queryTargetIntents(settings, messageText, htmlText, fallbackImage, packages, customTrackingInfo);
        if (targetIntents.size() == 0) {
            Logger.log("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            Intent sendIntent = new Intent();
            Uri fileUri;
            if (fallbackImage != null) {
                // If the URI cannot be made, populateSendIntent falls back to a text/plain intent.
                fileUri = getFileUri(fallbackImage);
            } else {
                fileUri = getFileUri(MediaType.GIF.getExistingFile(appContext, settings.getId(), settings.getMediaId()));
            }
            sendIntent = populateSendIntent(sendIntent, fileUri, messageText, htmlText, null, null);
            return Intent.createChooser(sendIntent, "Share GIF");
        }

        LabeledIntent target = null;
        // targetIntents is not empty here, so the array length is at least 0.
        LabeledIntent[] extraIntents = new LabeledIntent[targetIntents.size() - 1];
        Iterator<LabeledIntent> it = targetIntents.iterator();
        // For targets A, B, C: A and B fill extraIntents[0..1], then C is read and the loop
        // breaks, leaving C as target.
        for (int i = 0; i < targetIntents.size(); i++) {
            target = it.next();
            if (i == targetIntents.size() - 1) {
                break;
            }
            extraIntents[i] = target;
        }

        Logger.logValue("packageCount", targetIntents.size());

        Intent result;
        // On API 22 and up the chooser reports the chosen component through a broadcast carrying
        // the share id. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras with the latest share id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent receiverIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            receiverIntent.putExtra("EXTRA_SHARE_ID", shareID);
            PendingIntent pi = PendingIntent.getBroadcast(appContext, /* requestCode */ 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            result = Intent.createChooser(target, "Share GIF", pi.getIntentSender());
        } else {
            result = Intent.createChooser(target, "Share GIF");
        }

        // Offer all targets but the last one as initial intents.
        result.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        Logger.logTiming("getChooserIntent", startNano);

        return result;
    }

    /**
     * LinkedHashSet keeps the resolver's target order, which decides which target
     * createChooserIntent makes the main intent.
     */
    private Set<LabeledIntent> queryTargetIntents(@NonNull StrategySettings settings, @NonNull String messageText, @NonNull String htmlText, @Nullable File fallbackImage, @Nullable List<String> packages, @Nullable Bundle customTrackingInfo) {
        Set<LabeledIntent> result = new LinkedHashSet<>();

        // Copying under the lock lets the loop read the set without holding the lock for all
        // targets.
        Set<String> textOnlyPackagesCopy = new HashSet<>(9);
        synchronized (textOnlyPackages) {
            textOnlyPackagesCopy.addAll(textOnlyPackages);
        }

        boolean mediaReady = settings.isMediaReady();
        for (ResolvedTarget target : targetResolver.getTargets()) {
            final String packageName = target.getPackageName();

            /*
             * If package list is given, consider it a package whitelist.
             */
            if (packages != null) {
                boolean matched = false;
                for (String prefix : packages) {
                    if (packageName.contains(prefix)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
            }

            File file;

            // File choice order: a text-only package gets none, then the fallback image, then
            // ready media as MP4 or the target's own type, else none, which makes a text/plain
            // intent.
            if (textOnlyPackagesCopy.contains(packageName)) {
                file = null;
            } else {
                if (fallbackImage != null) {
                    file = fallbackImage;
                } else if (mediaReady) {
                    if (mp4Packages.contains(packageName)) {
                        file = MediaType.MP4.getExistingFile(appContext, settings.getId(), settings.getMediaId());
                    } else {
                        file = target.getMediaType().getExistingFile(appContext, settings.getId(), settings.getMediaId());
                    }
                } else {
                    file = null;
                }
            }

            Uri fileUri = getFileUri(file);
            Intent sendIntent = populateSendIntent(new Intent(), fileUri, messageText, htmlText, customTrackingInfo, packageName);
            // An explicit component makes the chooser launch exactly this activity.
            sendIntent.setComponent(new ComponentName(packageName, target.getActivityName()));

            if (flagNewTaskPackages.contains(packageName)) {
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Carries the target's label and icon, with the package as source package, for the
            // chooser.
            LabeledIntent intent = new LabeledIntent(sendIntent, packageName, target.getLabel(), target.getIcon());
            result.add(intent);
        }

        // A whitelist that matched nothing retries once with no whitelist, so all targets are
        // offered; the inner call gets null packages and cannot recurse again.
        if (packages != null) {
            if (result.size() == 0) {
                Logger.log("Unable to get targeted intents, defaulting to regular share");
                result = queryTargetIntents(settings, messageText, htmlText, fallbackImage, null, customTrackingInfo);
            } else {
                if (packages == emailPackages) {
                    Logger.logValue("targetChannel", "mail");
                } else if (packages == messagingPackages) {
                    Logger.logValue("targetChannel", "messages");
                } else if (packages == messengerPackages) {
                    Logger.logValue("targetChannel", "messenger");
                } else if (packages == twitterPackages) {
                    Logger.logValue("targetChannel", "twitter");
                }
            }
        }
        return result;
    }

    @RequiresApi(18)
    private void encodeMedia(@NonNull MediaEncoder encoder, @NonNull StrategySettings settings, @NonNull ImmutableShareConfig config, @NonNull Share share, @Nullable CyclicBarrier cyclicBarrier) {
        // Passes the app context, the ApiClient and the shared barrier through to the encoder.
        encoder.encode(appContext, settings, config, share, apiClient, cyclicBarrier);
    }

    @Nullable
    private Uri getFileUri(@Nullable File file) {
        Uri fileUri = null;
        if (file != null) {
            final String authority = getFileProviderAuthority();
            try {
                fileUri = GarladorFileProvider.getUriForFile(appContext, authority, file);
            } catch (NullPointerException e) {
                Logger.log("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", authority);
                Logger.logError(e);
            }
        }
        return fileUri;
    }

    private String buildMessage(String shareMessage, String shareUrl) {
        return shareMessage + "\n" + shareUrl;
    }

    private String buildHtmlText(String message, String shareUrl) {
        String shortShareUrl = shareUrl.replaceFirst("[a-z]+://", "");
        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", message, shareUrl, shortShareUrl);
    }

    /**
     * With a URI, the read grant is given twice: through the intent flag for the launched
     * activity, and through grantUriPermission to the package, which is recorded in uriGrants so
     * releaseRecordingHandles can revoke it.
     */
    private Intent populateSendIntent(@NonNull Intent intent, @Nullable Uri uri, String messageText, String htmlText, @Nullable Bundle customTrackingInfo, @Nullable String packageName) {
        if (packageName == null) {
            packageName = "";
        }
        intent.setAction(Intent.ACTION_SEND);

        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // The MIME type comes from the content provider that serves the URI.
            intent.setType(appContext.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uriGrants.add(new Pair<>(packageName, uri));
        }

        // YouTube gets the message as subject and a tag list as text instead of the message.
        if (packageName.equals("com.google.android.youtube")) {
            // YouTube gets the message as the subject
            intent.putExtra(Intent.EXTRA_SUBJECT, messageText);

            // and a list of tags as the text
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + ContextUtils.getPlatformTag(appContext));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
        }

        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);

        if (customTrackingInfo != null) {
            // Added last, so tracking keys that match earlier extras replace them.
            intent.putExtras(customTrackingInfo);
        }

        return intent;
    }

    private String getFileProviderAuthority() {
        return appContext.getPackageName() + ".garlador_file_provider";
    }

    void saveShare(@Nullable Share share) {
        if (share != null) {
            upsertShare(share);
        }
    }

    /**
     * Reads every stored share, replaces the first one with the same share id and a referral code,
     * or appends, then rewrites the whole set.
     */
    private void upsertShare(Share share) {
        boolean updated = false;
        List<Share> shares = loadShares();
        for (int i = 0; i < shares.size(); i++) {
            ReferralCode existingRefCode = shares.get(i).getReferralCode();
            if (existingRefCode != null && shares.get(i).getShareId().equals(share.getShareId())) {
                updated = true;
                shares.set(i, share);
                break;
            }
        }
        if (!updated) {
            shares.add(share);
        }
        persistShares(shares);
    }

    @NonNull
    private List<Share> loadShares() {
        // Stored as a string set of JSON, so the loaded order is not fixed; malformed or null
        // entries are skipped and an empty store gives an empty list.
        Set<String> persistedShares = preferences.getStringSet("garlador-shares", Collections.<String>emptySet());
        List<Share> result = new ArrayList<>();
        for (String persistedShare : persistedShares) {
            try {
                Share share = jsonCodec.fromJson(persistedShare, Share.class);
                if (share != null) result.add(share);
            } catch (JsonParseException ignored) {
                Logger.log("Local share JSON was malformed, skipping it");
            }
        }
        return result;
    }

    /**
     * Shares without a referral code are dropped; identical JSON collapses to one entry, and
     * apply() writes in the background.
     */
    private void persistShares(@NonNull List<Share> shares) {
        Set<String> shareJsons = new HashSet<>();
        for (Share share : shares) {
            if (share.getReferralCode() != null) {
                shareJsons.add(jsonCodec.toJson(share));
            }
        }
        preferences.edit().putStringSet("garlador-shares", shareJsons).apply();
    }

    /**
     * With a filter, only submitted shares are offered to it, and a filter exception is rethrown
     * wrapped; without a filter, all stored shares are returned. The local list returns at once,
     * and a non-empty result also asks the server for updates that reach the callback later.
     */
    List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> result = new ArrayList<>();
        if (filter != null) {
            for (Share share : shares) {
                if (share.isSubmitted()) {
                    try {
                        if (filter.accept(share)) {
                            result.add(share);
                        }
                    } catch (RuntimeException e) {
                        throw new WrappedException(e);
                    }
                }
            }
        } else {
            result.addAll(shares);
        }

        if (result.size() > 0) {
            refreshShares(result, callback);
        }
        return result;
    }

    private void refreshShares(@NonNull List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        // The server's list is upserted locally before the caller's callback gets it.
        apiClient.updateShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> shares) {
                notifyShares(shares, callback);
            }
        });
    }

    private void notifyShares(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        for (final Share updatedShare : shares) {
            upsertShare(updatedShare);
        }
        if (callback != null) {
            // ContextUtils.runCallback decides where the callback runs; the stored shares are
            // already updated by then.
            ContextUtils.runCallback(callback, new Runnable() {
                @Override
                public void run() {
                    callback.shares(shares);
                }
            });
        }
    }

    /**
     * Keeps only shares the filter rejects; unlike getShares, the filter sees every stored share,
     * submitted or not.
     */
    void deleteShares(Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> result = new ArrayList<>();
        for (Share share : shares) {
            if (!filter.accept(share)) {
                result.add(share);
            }
        }
        persistShares(result);
    }

    @Override
    public void onSharesUpdated(List<Share> updatedShares) {
        finishShares(updatedShares);
    }

    @Override
    public void onMediaUploadFailed(File mediaFile, Share share) {
        moveMediaFile(mediaFile, share);
    }

    @Override
    public void onShareUploaded(List<Share> updatedShares) {
        finishShares(updatedShares);
    }

    /**
     * Both upload and update completions mark the shares submitted and store them, with no caller
     * callback.
     */
    private void finishShares(List<Share> shares) {
        for (Share share : shares) {
            share.setSubmitted(Boolean.TRUE);
        }
        notifyShares(shares, null);
    }

    /**
     * Keeps at most one older file with the same suffix in the retry directory, then moves this
     * file in under the name share id plus suffix. With four matching files, the first three in
     * ContextUtils.sortFiles order are deleted.
     */
    void moveMediaFile(File mediaFile, final Share share) {
        File mediaFailuresDir = ContextUtils.getRetryDir(appContext);
        final String suffix = ContextUtils.getFileSuffix(mediaFile);
        File[] files = mediaFailuresDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(suffix);
            }
        });

        if (files == null) {
            Logger.log("Unable to delete existing media, none found");
        } else {
            List<File> filesList = ContextUtils.sortFiles(new ArrayList<>(Arrays.asList(files)), true);

            while (filesList.size() >= 2) {
                File f = filesList.remove(0);
                if (!f.delete()) {
                    Logger.logWarning("Failed to delete file: %s", f.getAbsolutePath());
                }
            }
        }

        // retryPendingMedia gets the share id back by removing the extension from this name.
        File mediaFileRetry = new File(mediaFailuresDir.getAbsolutePath() + "/" + share.getShareId() + suffix);

        if (!mediaFile.renameTo(mediaFileRetry)) {
            Logger.error("Unable to rename " + mediaFile.getPath() + " to " + mediaFileRetry.getPath());
        }
    }

    /**
     * Each file's type is the first MediaType whose extension ends the name; files with no match
     * are skipped. "abc.gif" gives share id "abc".
     */
    void retryPendingMedia() {
        File mediaFailuresDir = ContextUtils.getRetryDir(appContext);
        File[] mediaFiles = mediaFailuresDir.listFiles();
        if (mediaFiles == null) {
            Logger.error("Failed to get create get files in media retry directory");
            return;
        }
        for (File mediaFile : mediaFiles) {
            MediaType[] types = MediaType.values();
            MediaType type = null;
            for (MediaType mediaType : types) {
                String extension = mediaType.extension;
                if (mediaFile.getName().endsWith(extension)) {
                    type = mediaType;
                    break;
                }
            }

            if (type == null) {
                continue;
            }

            String shareId = mediaFile.getName().replace(type.extension, "");
            Share match = null;
            // Loads the store again for each file; if several shares match, the last one wins.
            for (Share share : loadShares()) {
                if (share.getShareId().equals(shareId)) {
                    match = share;
                }
            }
            if (match == null) {
                // With no stored share, a placeholder whose referral code holds only the share id
                // still lets the upload name its share.
                match = new Share(null, null);
                match.setReferralCode(new ReferralCode(null, shareId));
            }
            apiClient.uploadGif(appContext, type, mediaFile, match);
        }
    }

    /**
     * Completion arrives through onShareUploaded, which marks each share submitted.
     */
    void uploadPendingShares() {
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.isSubmitted()) {
                apiClient.uploadShare(share);
            }
        }
    }

    private long lastRefreshTimeMs = 0;

    /**
     * 300000 ms is five minutes: last refresh at 1,000,000 and now 1,200,000 gives 200,000, so no
     * refresh.
     */
    void refreshTargetsIfDue() {
        // Refresh at most every five minutes
        if (Clock.now() - lastRefreshTimeMs >= 300000L) {
            targetResolver.refresh();
            lastRefreshTimeMs = Clock.now();
        }
    }

    @Override
    public void onChannelSelected(String packageName, String activityName) {
        setPendingChannel(packageName);
        ShareResult event = new ShareResult("share-channel-selected", session.getId());
        event.details.channel = packageName;
        eventLogger.track(event);
        targetResolver.recordSelection(packageName, activityName);
    }
}
