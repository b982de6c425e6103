package co.garlador.garlador;

import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import static co.garlador.garlador.RecordingTest.awaitCleanup;
import static co.garlador.garlador.RecordingTest.names;
import static co.garlador.garlador.RecordingTest.settle;
import static org.junit.Assert.assertEquals;

/**
 * What the overflow strategies keep once a recording holds maxFrames frames, and that a recording
 * saved to disk goes on from its saved state. Frames are named by their number.
 */
public class OverflowTest extends SdkTestBase {
    private Garlador garlador;
    private View view;

    @Before
    public void startSdk() throws Exception {
        setStatic(RecordingManager.class, "frameCapturer", null);
        garlador = start(null);
        awaitCleanup();
        view = new View(activity);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 100, 50);
    }

    private static RecordingConfig config(OverflowStrategy strategy) {
        return new RecordingConfig().id(strategy.name()).setOverflowStrategy(strategy).maxFrames(4).peakLocation(0.25);
    }

    /** Starts the recording and lets it take the given number of frames, 100 ms apart. */
    private void record(RecordingConfig config, int frames) throws Exception {
        garlador.startRecording(view, config);
        settle();
        advanceClock(Duration.ofMillis(100 * (frames - 1)));
    }

    @Test
    public void latestKeepsTheNewestFrames() throws Exception {
        record(config(OverflowStrategy.LATEST), 6);
        assertEquals(Arrays.asList("2", "3", "4", "5"), names("LATEST"));
        // The dropped frames are deleted.
        assertEquals(4, ContextUtils.getBufferDirectory(activity, "LATEST").list().length);
    }

    @Test
    public void timelapseKeepsFramesSampledOverTheWholeRecording() throws Exception {
        record(config(OverflowStrategy.TIMELAPSE), 13);
        assertEquals(Arrays.asList("0", "4", "8", "12"), names("TIMELAPSE"));
    }

    @Test
    public void highlightKeepsTheWindowWithThePeakAtPeakLocation() throws Exception {
        // maxFrames 4 with the peak at 0.25: the peak frame and the three after it.
        record(config(OverflowStrategy.HIGHLIGHT), 5);
        garlador.registerScoreChange(5);
        advanceClock(Duration.ofMillis(800));
        assertEquals(Arrays.asList("5", "6", "7", "8"), names("HIGHLIGHT"));
    }

    @Test
    public void aRecordingSwitchedAwayAndBackGoesOnFromItsSavedState() throws Exception {
        String[][] expected = {{"9", "10", "11", "12"}, {"0", "4", "8", "12"}, {"5", "6", "7", "8"}};
        for (OverflowStrategy strategy : OverflowStrategy.values()) {
            record(config(strategy), 5);
            // Counts toward the next frame, which is taken after the recording is restored.
            garlador.registerScoreChange(5);
            garlador.startRecording(view, new RecordingConfig().id("other"));
            settle();

            record(config(strategy), 8);
            assertEquals(strategy.name(), Arrays.asList(expected[strategy.ordinal()]), names(strategy.name()));
        }
    }
}
