/*
 * Exercises sharing through the public Garlador API under Robolectric. Each test installs
 * receiving apps in the shadow package manager, starts the SDK once its start cleanup has run,
 * optionally records frames of a red view, and calls a share method. It then inspects the intent
 * that starts ShareActivity, the chooser targets packed inside it, and what the API server stored.
 * answer drives ShareActivity to report a chosen app and a result code, so the listener callbacks
 * and server events can be checked. The static helpers are also used by ShareRulesTest.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sharing jobs of the public API: the chooser with the recording or a fallback image, the
 * targeted shares, the result reaching the share listener, the stored shares and the retries.
 */
public class ShareTest extends SdkTestBase {
    /**
     * Filled by the share listener and polled by await; a CopyOnWriteArrayList keeps iteration
     * consistent if callbacks add from another thread.
     */
    private final List<String> outcomes = new CopyOnWriteArrayList<>();

    @Test
    public void shareSendsTheRecordingThroughTheChooser() throws Exception {
        install(activity, "com.example.gallery", "image/*");
        install(activity, "com.example.photos", "image/gif");
        Garlador garlador = startClean(this);
        awaitUserId(garlador);
        // Recording before the share makes the share carry the GIF instead of a fallback image.
        record(garlador, activity);

        garlador.share(activity, new ShareConfig().message("Look"));
        List<Intent> targets = targets(nextShare(activity));
        // The frame count taken right after the share must not grow over the next two seconds, so
        // recording is expected to pause while the share is open.
        int frames = garlador.getNumberOfFrames("");
        advanceClock(Duration.ofSeconds(2));
        assertEquals("recording paused", frames, garlador.getNumberOfFrames(""));

        // Both uploads happen in the background, so the test polls until the share and its media
        // have reached the server.
        await("share and media", () -> server.shares().size() == 1 && server.media().size() == 1);
        JsonObject share = server.shares().get(0);
        String id = share.get("id").getAsString();
        // The server builds a share id as the sharer's 8-character user code plus the suffix the
        // client sends, and keys media by "shareId/mediaId"; for an id "abcdefgh12ab" the media
        // key is "12ab/" followed by the mediaId.
        assertEquals(server.userCode(deviceId()), id.substring(0, 8));
        assertEquals(Arrays.asList(id.substring(8) + "/" + share.get("mediaId").getAsString()), new ArrayList<>(server.media().keySet()));
        assertEquals(Arrays.asList("com.example.gallery", "com.example.photos"), packages(targets));
        for (Intent target : targets) {
            assertEquals("Look\nhttps://share-links.example/v1?_m=" + id, target.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("image/gif", target.getType());
            // head reads the first six bytes through the content URI; "GIF89a" is the GIF
            // signature.
            assertEquals("GIF89a", head(activity, target, 6));
        }
        // The stored share's referral code, as a string, is the full id the server returned.
        assertEquals(id, garlador.getShares(null).get(0).getReferralCode().toString());
    }

    @Test
    public void theGifIsDrawnWithTheColorTable() throws Exception {
        Garlador garlador = startClean(this);
        awaitUserId(garlador);
        // The view is pure red (0xFF0000) and the table holds 0xC00000 and blue, so a GIF drawn
        // from the table can only contain the darker red.
        garlador.setGifColorTable(new GifColorTable(0xC00000, 0x0000FF));
        record(garlador, activity);

        garlador.share(activity);
        await("gif", () -> server.media().size() == 1);
        Set<Integer> colors = gifColors(server.media().values().iterator().next());
        assertTrue("the table's red, not the frame's: " + colors, colors.contains(0xC00000) && !colors.contains(0xFF0000));
    }

    @Test
    public void theMp4PackagesGetTheMp4WhenItIsSupported() throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        // Registers an AVC encoder with the shadow codec list so the SDK finds a device that
        // supports MP4 encoding.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // The codec callback copies input straight to output; 1 << 20 is 1,048,576 bytes for each
        // buffer.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        install(activity, "com.example.gallery", "image/*");
        install(activity, "com.twitter.android", "image/gif");
        Garlador garlador = startClean(this);
        record(garlador, activity);

        garlador.share(activity);
        List<Intent> targets = targets(nextShare(activity));
        // The gallery target keeps the GIF while the package that declares only image/gif is
        // expected to receive the MP4 as video/mp4.
        assertEquals("image/gif", targets.get(0).getType());
        assertEquals("video/mp4", targets.get(1).getType());
        assertTrue(targets.get(1).<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".mp4"));
    }

    @Test
    public void targetedSharesOfferOnlyTheMatchingAppsOrElseAll() throws Exception {
        for (String app : new String[]{"com.example.gallery", "com.twitter.android", "com.google.android.apps.messaging", "com.facebook.orca"}) {
            install(activity, app, "image/*");
        }
        Garlador garlador = startClean(this);

        // Each targeted share is expected to offer only its one matching package out of the four
        // installed.
        garlador.shareToTwitter(activity);
        assertEquals(Arrays.asList("com.twitter.android"), packages(targets(nextShare(activity))));
        advanceClock(Duration.ofSeconds(3));
        garlador.shareToMessages(activity);
        assertEquals(Arrays.asList("com.google.android.apps.messaging"), packages(targets(nextShare(activity))));
        advanceClock(Duration.ofSeconds(3));
        garlador.shareToMessenger(activity);
        assertEquals(Arrays.asList("com.facebook.orca"), packages(targets(nextShare(activity))));
        advanceClock(Duration.ofSeconds(3));
        // None of the installed packages matches the mail share, so all four image apps are
        // offered.
        garlador.shareToMail(activity);
        assertEquals(4, targets(nextShare(activity)).size());
    }

    @Test
    public void withoutARecordingTheFallbackImageIsShared() throws Exception {
        // 1000 failures are far more than this test sends, so /events keeps answering 503 and
        // cannot supply the user code.
        server.failNext("/events", 1000);
        install(activity, "com.example.gallery", "image/*");
        Garlador garlador = startClean(this);

        garlador.share(activity, new ShareConfig().fallbackImage(android.R.drawable.ic_menu_camera));
        Intent target = targets(nextShare(activity)).get(0);
        assertEquals("image/png", target.getType());
        assertEquals("\u0089PNG", head(activity, target, 4));
        await("share", () -> server.shares().size() == 1);
        // The share sent to the server records that the fallback was used rather than a recording.
        assertEquals("fallback", server.shares().get(0).get("gifState").getAsString());

        // With /events failing, the user code comes from the answer to the share's upload.
        assertEquals(server.userCode(deviceId()), awaitUserId(garlador));
        // No recording exists, so nothing is uploaded as media; the fallback image is only placed
        // in the chooser.
        assertTrue(server.media().isEmpty());
    }

    @Test
    public void aSecondShareWithinTwoSecondsOfOneInProgressIsRefused() throws Exception {
        install(activity, "com.example.gallery", "image/*");
        Garlador garlador = startClean(this);

        garlador.share(activity);
        Intent first = nextShare(activity);
        // At 1.5 s the first share is still in progress, so this share is refused.
        advanceClock(Duration.ofMillis(1500));
        garlador.share(activity, new ShareConfig().message("refused"));
        // A cancelled result ends the first share, so the next share starts at once even though
        // two seconds have not passed.
        answer(first, null, Activity.RESULT_CANCELED);
        garlador.share(activity, new ShareConfig().message("after the result"));
        // Refused, since the share just started is in progress and no time has passed.
        garlador.share(activity, new ShareConfig().message("refused"));
        advanceClock(Duration.ofMillis(2100));
        // 2.1 s later this one is allowed although the previous share never got a result, so a
        // share in progress blocks others for two seconds only.
        garlador.share(activity, new ShareConfig().message("after 2 s"));

        // Shares are built one after another, so a wrongly allowed one has started once the last has.
        final List<String> messages = new ArrayList<>();
        await("last share", () -> {
            // Drains every started ShareActivity and keeps the first line of each target's text,
            // which is the share message.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                messages.add(targets(next).get(0).getStringExtra(Intent.EXTRA_TEXT).split("\n")[0]);
            }
            return messages.contains("after 2 s");
        });
        // Sorted so the comparison does not depend on the order the shares were started; "after 2
        // s" sorts before "after the result".
        Collections.sort(messages);
        assertEquals(Arrays.asList("after 2 s", "after the result"), messages);
    }

    @Test
    public void theChosenAppAndTheResultReachTheListenerAndTheServer() throws Exception {
        install(activity, "com.example.gallery", "image/*");
        install(activity, "com.example.photos", "image/*");
        Garlador garlador = startClean(this);
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override public void didCompleteShare() { outcomes.add("completed"); }
            @Override public void didDismissShare() { outcomes.add("dismissed"); }
            @Override public void didPossiblyCompleteShare() { outcomes.add("possibly"); }
        });

        garlador.share(activity);
        Intent share = nextShare(activity);
        // A chosen app with RESULT_OK is expected to yield didCompleteShare and a share-completed
        // event whose channel is the chosen package and whose context is the share id from the
        // intent.
        answer(share, "com.example.photos", Activity.RESULT_OK);
        await("completed", () -> outcomes.size() == 1 && events("share-completed").size() == 1);
        JsonObject payload = events("share-completed").get(0).getAsJsonObject("payload");
        assertEquals("com.example.photos", payload.get("channel").getAsString());
        assertEquals(share.getStringExtra("EXTRA_SHARE_ID"), payload.get("context").getAsString());

        // The chosen app is offered first from now on.
        garlador.share(activity);
        share = nextShare(activity);
        assertEquals(Arrays.asList("com.example.photos", "com.example.gallery"), packages(targets(share)));
        // Cancelled with no app chosen: expected to count as dismissed.
        answer(share, null, Activity.RESULT_CANCELED);
        garlador.share(activity);
        // An app was chosen but the result is cancelled: expected to count as possibly completed.
        answer(nextShare(activity), "com.example.gallery", Activity.RESULT_CANCELED);
        // The listener set when the result came still hears of it after it is cleared.
        garlador.setShareListener(null);
        await("outcomes", () -> outcomes.size() == 3 && events("share-possibly-completed").size() == 1);
        assertEquals(Arrays.asList("completed", "dismissed", "possibly"), outcomes);
        assertEquals(1, events("share-dismissed").size());
    }

    @Test
    public void storedSharesAreRefreshedFilteredAndDeleted() throws Exception {
        Garlador garlador = startClean(this);
        awaitUserId(garlador);
        garlador.share(activity);
        advanceClock(Duration.ofSeconds(3));
        garlador.share(activity);
        // The filter passes every share, so the test waits until both shares appear in the list
        // getShares returns.
        await("submitted", () -> garlador.getShares(null, s -> true).size() == 2);
        String opened = server.shares().get(0).get("id").getAsString();
        String other = server.shares().get(1).get("id").getAsString();
        // Another device opens the first share's link; the API server then marks that stored share
        // as opened.
        postAs("friend", "/events", "{\"data\":[{\"type\":\"session-start\",\"payload\":{\"url\":\"https://share-links.example/v1?_m=" + opened + "\"}}]}");

        final List<Share> refreshed = new CopyOnWriteArrayList<>();
        // getShares returns the stored shares at once and later hands the refreshed shares to the
        // callback.
        assertEquals(2, garlador.getShares(refreshed::addAll).size());
        await("refreshed", () -> refreshed.size() == 2);
        assertEquals(ShareState.OPENED, stateOf(refreshed, opened));
        // The refreshed share replaced the stored one. Awaiting the callback keeps the refresh that
        // getShares starts from storing the shares again after the deletion below.
        refreshed.clear();
        List<Share> stored = garlador.getShares(refreshed::addAll);
        await("refreshed again", () -> refreshed.size() == 2);
        assertEquals(2, stored.size());
        assertEquals(ShareState.OPENED, stateOf(stored, opened));

        ShadowLog.clear();
        // A filter that throws yields an empty list and its message is logged under the "Garlador"
        // tag rather than the exception reaching the caller.
        assertTrue(garlador.getShares(null, s -> { throw new IllegalStateException("filter broke"); }).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Garlador").toString().contains("filter broke"));

        // Only the share whose referral code matches the opened id is deleted.
        garlador.deleteShares(s -> s.getReferralCode().toString().equals(opened));
        List<Share> left = garlador.getShares(null);
        assertEquals(1, left.size());
        assertEquals(other, left.get(0).getReferralCode().toString());

        // A refresh that the API refuses still answers the callback, with no shares. The refreshes
        // started above are let finish first.
        awaitApiQueue();
        // Exactly the next /shares request answers 503, which is the refresh started below.
        server.failNext("/shares", 1);
        final List<List<Share>> answers = new CopyOnWriteArrayList<>();
        garlador.getShares(answers::add);
        await("answer to a refused refresh", () -> answers.size() == 1);
        assertTrue(answers.get(0).isEmpty());
    }

    @Test
    public void failedUploadsAreRetriedWhenTheAppReturns() throws Exception {
        // One failure each for the media and share uploads, so the first attempt of each fails.
        server.failNext("/gifs", 1);
        server.failNext("/shares", 1);
        Garlador garlador = startClean(this);
        record(garlador, activity);
        garlador.share(activity);
        // Waits until both failures were spent and the queued API calls have finished, so the
        // retry below cannot be the first attempt.
        await("failed uploads", () -> server.failuresLeft("/gifs") == 0 && server.failuresLeft("/shares") == 0);
        awaitApiQueue();

        // Stopping and starting the activity is what is expected to trigger the retried uploads.
        controller.pause().stop();
        controller.start();
        await("retried uploads", () -> server.shares().size() == 1 && server.media().size() == 1);
        JsonObject share = server.shares().get(0);
        // The retried media is still keyed by the share id's suffix and the share's mediaId.
        assertEquals(share.get("id").getAsString().substring(8) + "/" + share.get("mediaId").getAsString(), server.media().keySet().iterator().next());
    }

    @Test
    public void theDefaultShareConfigIsMergedIntoEachShare() throws Exception {
        install(activity, "com.example.gallery", "image/*");
        Garlador garlador = startClean(this);
        awaitUserId(garlador);
        Map<String, String> defaults = new HashMap<>();
        defaults.put("a", "1");
        defaults.put("b", "2");
        ShareConfig config = new ShareConfig().message("Default").url(Uri.parse("/level/2")).data(defaults);
        garlador.setDefaultShareConfig(config);
        // The getter returns the same instance that was set.
        assertSame(config, garlador.getDefaultShareConfig());

        Map<String, String> mine = new HashMap<>();
        mine.put("b", "3");
        // The share supplies only a url and a data map; the message must come from the default
        // config.
        garlador.share(activity, new ShareConfig().url(Uri.parse("/bonus%20round?x=a%26b")).data(mine));
        Intent target = targets(nextShare(activity)).get(0);
        await("share", () -> server.shares().size() == 1);
        String id = server.shares().get(0).get("id").getAsString();
        // The share's encoded path and query are kept as given, and since the url already has a
        // query, _m is appended with &.
        assertEquals("Default\nhttps://share-links.example/v1/bonus%20round?x=a%26b&_m=" + id, target.getStringExtra(Intent.EXTRA_TEXT));
        // Data maps are merged key by key with the share's value winning: a=1 from the default and
        // b=3 from the share.
        assertEquals("{\"a\":\"1\",\"b\":\"3\"}", server.shares().get(0).get("data").toString());
        // The merge left the default config's own map unchanged.
        assertEquals("2", defaults.get("b"));
    }

    /**
     * Returns null when no share has the id, so assertEquals on the result fails rather than
     * throwing.
     */
    private static ShareState stateOf(List<Share> shares, String id) {
        for (Share share : shares) {
            if (id.equals(share.getReferralCode().toString())) {
                return share.getState();
            }
        }
        return null;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Starts the SDK and waits for its start cleanup, which deletes the media and recordings left from before. */
    static Garlador startClean(SdkTestBase test) throws Exception {
        // mkdirs returns false when the directory already exists, so this assertion needs a cache
        // that starts empty for each test.
        File leftOver = new File(test.activity.getCacheDir(), "garlador/media/left-over");
        assertTrue(leftOver.getParentFile().mkdirs() && leftOver.createNewFile());
        Garlador garlador = test.start(null);
        // The file vanishing shows the start cleanup ran, so later media files in the same
        // directory are not removed by it mid-test.
        await("start cleanup", () -> !leftOver.exists());
        return garlador;
    }

    /**
     * Returns the first user id delivered to the listener, waiting until one arrives.
     */
    static String awaitUserId(Garlador garlador) throws Exception {
        final AtomicReference<String> userId = new AtomicReference<>();
        garlador.setOnUserIdReceivedListener(userId::set);
        await("user id", () -> userId.get() != null);
        return userId.get();
    }

    /** Installs an app with one activity that takes ACTION_SEND of the given type. */
    static void install(Activity activity, String pkg, String type) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The component is pkg plus ".Share"; answer builds the chosen component the same way, so
        // the two must stay in step.
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Records a few frames of a laid-out view. */
    static void record(Garlador garlador, Activity activity) throws Exception {
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        activity.setContentView(view);
        // Measuring and laying out the view at exactly 40 by 30 gives it a size to capture without
        // a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 30);
        garlador.startRecording(view);
        // Each poll moves the clock 100 ms so the recorder can take frames, until at least three
        // exist.
        await("frames", () -> {
            advanceClock(Duration.ofMillis(100));
            return garlador.getNumberOfFrames("") >= 3;
        });
    }

    /** Awaits the next start of ShareActivity and returns its intent. */
    static Intent nextShare(Activity activity) throws Exception {
        // Peeking first leaves the intent in the queue while waiting, so it is taken only once it
        // is there.
        await("ShareActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The chooser's targets in the order it offers them. */
    static List<Intent> targets(Intent share) {
        // The chooser travels inside the ShareActivity intent under "EXTRA_SHARE_INTENT".
        Intent chooser = share.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        // The initial intents come first and EXTRA_INTENT last, so with two apps the list is
        // [initial target, main target]; a chooser without EXTRA_INITIAL_INTENTS makes this loop
        // throw a NullPointerException.
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        targets.add(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    static List<String> packages(List<Intent> targets) {
        List<String> packages = new ArrayList<>();
        for (Intent target : targets) {
            packages.add(target.getComponent().getPackageName());
        }
        return packages;
    }

    /** The first bytes of the target's stream, read as the receiving app would. */
    static String head(Activity activity, Intent target, int length) throws Exception {
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be served through the app's file provider authority, as a receiving app
        // would get it.
        assertEquals("content://co.garlador.garlador.garlador_file_provider", uri.getScheme() + "://" + uri.getAuthority());
        // Read through the descriptor, as closing a ParcelFileDescriptor fails on this JVM.
        try (InputStream in = new FileInputStream(activity.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor())) {
            byte[] bytes = new byte[length];
            // A single read must fill all the requested bytes.
            assertEquals(length, in.read(bytes));
            return new String(bytes, "ISO-8859-1");
        }
    }

    /** Every entry of the GIF's global and local color tables, as 0xRRGGBB. */
    static Set<Integer> gifColors(byte[] gif) {
        Set<Integer> colors = new HashSet<>();
        // Byte 10 is the logical screen descriptor's packed field, and the global table starts at
        // 13, after the 6-byte header and 7-byte descriptor.
        int i = colorTable(gif, gif[10], 13, colors);
        // 0x3B is the GIF trailer; every block before it is either an image (0x2C) or an
        // extension.
        while (gif[i] != 0x3B) {
            // An image descriptor, its color table and LZW code size, or an extension's introducer and label.
            i = gif[i] == 0x2C ? colorTable(gif, gif[i + 9], i + 10, colors) + 1 : i + 2;
            // Skips data sub-blocks, each a length byte followed by that many bytes, up to the
            // zero-length terminator.
            while (gif[i] != 0) {
                i += (gif[i] & 0xFF) + 1;
            }
            i++;
        }
        return colors;
    }

    static int colorTable(byte[] gif, byte packed, int i, Set<Integer> colors) {
        // Bit 0x80 says a table is present, and it holds 2 << (packed & 7) entries of three bytes:
        // packed low bits 7 give 256 entries, 768 bytes. Returns the index just past the table.
        for (int n = (packed & 0x80) == 0 ? 0 : 2 << (packed & 7); n > 0; n--, i += 3) {
            colors.add((gif[i] & 0xFF) << 16 | (gif[i + 1] & 0xFF) << 8 | gif[i + 2] & 0xFF);
        }
        return i;
    }

    /** Runs ShareActivity with the share: the chooser reports the chosen app, if any, then the result. */
    void answer(Intent share, String chosen, int resultCode) throws Exception {
        // setup runs ShareActivity through creation and resume, which is where it starts the
        // chooser.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        if (chosen != null) {
            Intent chooser = share.getParcelableExtra("EXTRA_SHARE_INTENT");
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            // The chosen component goes back through the chooser's IntentSender, as the system
            // chooser would report it.
            sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(chosen, chosen + ".Share")), null, null);
            // Idling the main looper delivers that report before the result is handed over below.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result goes to the chooser ShareActivity started, not to an arbitrary intent.
        shadowOf(shareActivity).receiveResult(shadowOf(shareActivity).getNextStartedActivity(), resultCode, null);
    }
}
