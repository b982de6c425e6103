/*
 * Drives the public recording API end to end and checks the results through frame counts, file
 * names on disk and decoded bitmaps. Each test starts the SDK fresh and records a 100x50 red View.
 * Time moves only when the main looper's clock is advanced. Each API call is followed by settle,
 * so the recording thread's queue and what it posted to the main thread have run before anything
 * is checked. OverflowTest also uses settle, names and awaitCleanup; restart and drain serve only
 * the tests here.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording jobs of the public API, on a View laid out under Robolectric. Frames are taken on
 * the main looper, whose clock the tests move. Graphics are Robolectric's legacy ones (the native
 * ones have no Linux Arm build): a View draws as its background color, so frames are told apart by
 * color and size.
 */
@Config(shadows = RecordingTest.ShadowGL.class)
public class RecordingTest extends SdkTestBase {
    /** The engine's GL surface: an 8x4 viewport, read on the thread it records. */
    @Implements(GLES20.class)
    public static class ShadowGL {
        /**
         * Written on whichever thread reads the viewport and read on the test thread, hence
         * volatile; null means no read has happened yet, and startSdk clears it because the static
         * field outlives each test.
         */
        static volatile Thread reader;

        @Implementation
        protected static void glGetIntegerv(int name, int[] params, int offset) {
            reader = Thread.currentThread();
            // GL_VIEWPORT fills x, y, width and height from the offset, so only the width and
            // height slots are set: the surface is 8 by 4 with its origin left at 0, 0.
            params[offset + 2] = 8;
            params[offset + 3] = 4;
        }

        /**
         * Leaves the buffer untouched, so the frame's pixels are whatever the capturer allocated;
         * only the frame's size is checked.
         */
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        }
    }

    Garlador garlador;
    View view;

    @Before
    public void startSdk() throws Exception {
        // The capturer is static, so one chosen by setCaptureMethod in an earlier test would
        // otherwise carry into this one.
        setStatic(RecordingManager.class, "frameCapturer", null);
        ShadowGL.reader = null;
        garlador = start(null);
        awaitCleanup();
        view = new View(activity);
        view.setBackgroundColor(Color.RED);
        // The view is never attached to a window, so it is laid out by hand; with a size of 0 the
        // view capturer would find nothing to capture.
        view.layout(0, 0, 100, 50);
    }

    /** Waits for the work queued on the recording thread, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The recording handler runs its tasks in order, so this latch opens only after every task
        // queued before it.
        Container.getInstance().getRecordingManager().postToHandler(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs what those tasks posted to the main thread, such as the view drawing and frame
        // delivery of ViewFrameCapturer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<File> files(String id) {
        return Container.getInstance().getRecordingManager().getOrCreateRecording(new RecordingConfig().id(id)).getFiles();
    }

    static List<String> names(String id) {
        List<String> names = new ArrayList<>();
        for (File file : files(id)) {
            // Checks each file on disk, so the names reflect frames that were written and not just
            // entries in the recording's list.
            assertTrue(file + " exists", file.exists());
            names.add(file.getName());
        }
        return names;
    }

    private void restart() throws Exception {
        // Clearing both singletons makes the next start behave as a new launch of the app, while
        // the frame files on disk stay.
        setStatic(Garlador.class, "instance", null);
        setStatic(Container.class, "instance", null);
        garlador = start(null);
    }

    /** Waits until the start's cleanup of recordings has run, as it does before an app records. */
    static void awaitCleanup() throws Exception {
        // Idles first so that what start posted to the main thread runs, then waits behind the
        // sharing manager's queue for the cleanup.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        Container.getInstance().getSharingManager().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main thread until the preview's frame thread has done its queued work. */
    private static void drain(GifImageView gif) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        gif.postFrameTask(done::countDown);
        // Each 10 ms wait also idles the main thread, in case the frame thread's work waits on
        // tasks posted there; 1000 waits bound the drain to about ten seconds.
        for (int waits = 0; !done.await(10, TimeUnit.MILLISECONDS); waits++) {
            assertTrue("the frame thread stopped", waits < 1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pass runs what the frame thread posted just before the latch opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownColor(GifImageView gif) {
        // Legacy graphics draw the view as a flat background color, so one pixel is enough to tell
        // the frames apart.
        return ((BitmapDrawable) gif.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void startRecordingTakesFramesAtTheFrameRateUntilPaused() throws Exception {
        RecordingConfig config = new RecordingConfig().id("run").frameRate(5);
        garlador.startRecording(view, config);
        settle();
        // Five frames a second is one frame every 200 ms, so frames at 0, 200, 400, 600, 800 and
        // 1000 ms make six.
        advanceClock(Duration.ofMillis(1000));
        assertEquals(6, garlador.getNumberOfFrames("run"));
        assertEquals(5, garlador.getFrameRate("run"));

        garlador.pauseRecording();
        settle();
        advanceClock(Duration.ofSeconds(1));
        assertEquals(6, garlador.getNumberOfFrames("run"));

        // A paused recording goes on at the next start.
        garlador.startRecording(view, config);
        settle();
        // The new start takes a frame at once, before the clock moves.
        assertEquals(7, garlador.getNumberOfFrames("run"));
    }

    @Test
    public void captureFrameWritesTheCroppedViewAtMostAtTheFrameRate() throws Exception {
        RecordingConfig config = new RecordingConfig().id("crop").frameRate(10).setCropRect(new Rect(60, 10, 200, 30));
        garlador.captureFrame(view, config);
        garlador.captureFrame(view, config, true);
        settle();
        // At ten frames a second, frames must be 100 ms apart: the two calls at 0 ms and the one
        // at 99 ms add a single frame, and the call at 100 ms adds the second.
        advanceClock(Duration.ofMillis(99));
        garlador.captureFrame(view, config);
        settle();
        assertEquals(1, garlador.getNumberOfFrames("crop"));

        advanceClock(Duration.ofMillis(1));
        garlador.captureFrame(view, config);
        settle();
        assertEquals(2, garlador.getNumberOfFrames("crop"));

        // The crop rect is cut to the view.
        Bitmap frame = BitmapFactory.decodeFile(files("crop").get(0).getPath());
        // The crop from 60,10 to 200,30 meets the 100x50 view from 60,10 to 100,30, which gives a
        // 40 by 20 frame.
        assertEquals(40, frame.getWidth());
        assertEquals(20, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }

    @Test
    public void stopRecordingFinishesTheRecordingAndTheNextStartReplacesIt() throws Exception {
        RecordingConfig config = new RecordingConfig().id("stop");
        garlador.startRecording(view, config);
        settle();
        advanceClock(Duration.ofMillis(200));
        garlador.stopRecording();
        settle();
        advanceClock(Duration.ofSeconds(1));
        // With no frame rate given, frames came at 0, 100 and 200 ms; after the stop, the
        // following second adds none.
        assertEquals(3, garlador.getNumberOfFrames("stop"));

        garlador.startRecording(view, config);
        settle();
        // Starting the same id after a stop begins again with one fresh frame instead of adding to
        // the three.
        assertEquals(1, garlador.getNumberOfFrames("stop"));
    }

    @Test
    public void deleteRecordingRemovesItsFrames() throws Exception {
        garlador.captureFrame(view, new RecordingConfig().id("gone"));
        settle();
        File frame = files("gone").get(0);
        assertTrue(frame.exists());

        garlador.deleteRecording("gone");
        settle();
        // The delete runs on the recording thread, so the file is gone only after settle.
        assertFalse(frame.exists());
        assertEquals(0, garlador.getNumberOfFrames("gone"));
    }

    @Test
    public void viewCaptureTakesFramesAtTheGivenScale() throws Exception {
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0.5);
        garlador.captureFrame(view, new RecordingConfig().id("half"));
        settle();

        Bitmap frame = BitmapFactory.decodeFile(files("half").get(0).getPath());
        // Scale 0.5 on the 100x50 view gives 50 by 25.
        assertEquals(50, frame.getWidth());
        assertEquals(25, frame.getHeight());
    }

    @Test
    public void openGlCaptureReadsTheSurfaceOnTheRenderThread() throws Exception {
        ExecutorService render = Executors.newSingleThreadExecutor();
        try {
            Thread renderThread = render.submit(() -> {
                // Binds the SDK's render thread to the executor's thread and returns that thread
                // for the identity check below.
                Garlador.initRenderThread();
                return Thread.currentThread();
            }).get();
            garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2, 0.5);
            garlador.captureFrame(view, new RecordingConfig().id("gl"));
            settle();
            // The GL capturer reads nothing when asked to capture; the read waits until the engine
            // reports a finished frame.
            assertNull(ShadowGL.reader);

            // The engine's next frame reads the pixels; get() rethrows what failed there.
            render.submit(Garlador::notifyRenderComplete).get();
            assertSame(renderThread, ShadowGL.reader);
            // The pixels are read on the render thread and the file is written elsewhere, so this
            // polls instead of settling.
            await("GL frame", () -> garlador.getNumberOfFrames("gl") == 1);
            Bitmap frame = BitmapFactory.decodeFile(files("gl").get(0).getPath());
            // The 8 by 4 viewport at scale 0.5 gives 4 by 2.
            assertEquals(4, frame.getWidth());
            assertEquals(2, frame.getHeight());
        } finally {
            render.shutdown();
        }
    }

    @Test
    public void completedRecordingsAreKeptAcrossARestartOnlyWhenAsked() throws Exception {
        garlador.setKeepCompletedRecordings(true);
        garlador.startRecording(view, new RecordingConfig().id("kept"));
        settle();
        advanceClock(Duration.ofMillis(100));
        garlador.stopRecording();
        settle();

        restart();
        // The setting does not outlive a restart and is given again before the cleanup runs; the
        // second restart below leaves it out.
        garlador.setKeepCompletedRecordings(true);
        awaitCleanup();
        // Frames at 0 and 100 ms.
        assertEquals(2, garlador.getNumberOfFrames("kept"));

        // Not kept: the cleanup removes it, but not a recording started right after start().
        restart();
        garlador.startRecording(view, new RecordingConfig().id("new"));
        awaitCleanup();
        settle();
        advanceClock(Duration.ofMillis(100));
        assertEquals(0, garlador.getNumberOfFrames("kept"));
        assertEquals(Arrays.asList("0", "1"), names("new"));
    }

    @Test
    public void theDefaultConfigAppliesWhenNoneIsGiven() throws Exception {
        RecordingConfig config = new RecordingConfig().id("default").maxFrames(2);
        garlador.setDefaultRecordingConfig(config);
        assertSame(config, garlador.getDefaultRecordingConfig());

        for (int i = 0; i < 3; i++) {
            // With no config given the default applies; three frames 100 ms apart leave two under
            // maxFrames 2.
            garlador.captureFrame(view);
            settle();
            advanceClock(Duration.ofMillis(100));
        }
        assertEquals(2, garlador.getNumberOfFrames("default"));
    }

    @Test
    public void previewDataHasTheFramesInOrderWithTheOverlayOnTheLast() throws Exception {
        Garlador.setDebug(true);
        RecordingConfig config = new RecordingConfig().id("preview").playbackFrameRate(5).lastFrameDelay(300)
                .lastFrameOverlay(android.R.drawable.star_big_on);
        for (int i = 0; i < 3; i++) {
            garlador.captureFrame(view, config);
            settle();
            advanceClock(Duration.ofMillis(100));
        }
        RecordingConfig asset = new RecordingConfig().id("asset").lastFrameOverlayAsset("images/android-logo-mask.png");
        garlador.captureFrame(view, asset);
        settle();

        List<File> frames = files("preview");
        PreviewData preview = garlador.getPreviewDataForRecording("preview");
        // Frames come back in recording order.
        assertEquals(frames.get(0).getPath(), preview.getNextFrame().path);
        PreviewFrame second = preview.getNextFrame();
        assertEquals(frames.get(1).getPath(), second.path);
        // A playback rate of 5 gives each frame 200 ms.
        assertEquals(200, second.delayMs);
        PreviewFrame last = preview.getNextFrame();
        // The overlay is drawn into a new file, so the last path is not the recorded frame's.
        assertNotEquals(frames.get(2).getPath(), last.path);
        // The last frame gets its 200 ms plus the 300 ms lastFrameDelay.
        assertEquals(500, last.delayMs);
        assertNull(preview.getNextFrame());
        assertNotEquals(files("asset").get(0).getPath(), garlador.getPreviewDataForRecording("asset").getNextFrame().path);

        // Both overlays were drawn without an error.
        int drawn = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            assertFalse(item.msg, item.msg.contains("overlay") && item.type >= android.util.Log.WARN);
            drawn += item.msg.startsWith("addLastFrameOverlay took") ? 1 : 0;
        }
        // One timing line for each overlay: the drawable on the preview recording and the asset on
        // the other.
        assertEquals(2, drawn);

        // An id that was never recorded has neither preview data nor a GIF view.
        assertNull(garlador.getPreviewDataForRecording("empty"));
        assertNull(garlador.renderPreviewOfGif("empty"));

        // A last frame that the device cannot decode is previewed as it is.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(frames.get(2).toPath(), new byte[] {0});
        PreviewData undecodable = garlador.getPreviewDataForRecording("preview");
        // Skips the first two frames to reach the last.
        undecodable.getNextFrame();
        undecodable.getNextFrame();
        assertEquals(frames.get(2).getPath(), undecodable.getNextFrame().path);
    }

    @Test
    public void gifImageViewPlaysTheFramesAtThePlaybackRate() throws Exception {
        RecordingConfig config = new RecordingConfig().id("gif").playbackFrameRate(5);
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            view.setBackgroundColor(color);
            garlador.captureFrame(view, config);
            settle();
            advanceClock(Duration.ofMillis(100));
        }

        GifImageView gif = garlador.renderPreviewOfGif("gif");
        drain(gif);
        // Before start the view shows the first frame.
        assertEquals(Color.RED, shownColor(gif));
        gif.setRepeat(true);
        gif.start();
        // Starting steps to the next frame at once.
        drain(gif);
        assertEquals(Color.GREEN, shownColor(gif));
        advanceClock(Duration.ofMillis(199));
        assertEquals(Color.GREEN, shownColor(gif));
        // The frame changes at exactly 200 ms, one frame at the playback rate of 5.
        advanceClock(Duration.ofMillis(1));
        drain(gif);
        assertEquals(Color.BLUE, shownColor(gif));
        advanceClock(Duration.ofMillis(200));
        drain(gif);
        // With repeat on, playback wraps from the last frame back to the first.
        assertEquals(Color.RED, shownColor(gif));

        gif.stop();
        advanceClock(Duration.ofMillis(400));
        drain(gif);
        // Once stopped, the view keeps its frame however far the clock moves.
        assertEquals(Color.RED, shownColor(gif));
        assertFalse(gif.isRunning());

        // A stop and a start within one frame delay leave one tick: the next frame comes a whole delay later.
        gif.start();
        drain(gif);
        advanceClock(Duration.ofMillis(100));
        gif.stop();
        gif.start();
        drain(gif);
        // The first start showed green; the stop and start 100 ms later step to blue.
        assertEquals(Color.BLUE, shownColor(gif));
        advanceClock(Duration.ofMillis(100));
        drain(gif);
        // Had the first start's timer survived, blue would give way 200 ms after that start, which
        // is now; it stays.
        assertEquals(Color.BLUE, shownColor(gif));
        gif.destroy();

        // Frames that the device cannot decode leave the preview empty.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (File frame : files("gif")) {
            // A single byte is no image once invalid data is disallowed.
            Files.write(frame.toPath(), new byte[] {0});
        }
        GifImageView undecodable = garlador.renderPreviewOfGif("gif");
        drain(undecodable);
        // No frame decodes, so no drawable is ever set.
        assertNull(undecodable.getDrawable());
        undecodable.destroy();
    }
}
