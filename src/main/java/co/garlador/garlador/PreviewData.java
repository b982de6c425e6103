package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a recording for playback, in order, the last one with the recording's overlay
 * drawn on it. {@link #getNextFrame()} walks through them; it is used from one thread at a time.
 */
public class PreviewData {

    /**
     * Playback settings of a preview.
     */
    static class Config {
        /** Time each frame is shown, from the playback frame rate. */
        final int delayMs;

        Config(int delayMs) {
            this.delayMs = delayMs;
        }
    }

    private final List<File> files;
    private final Config config;
    private final int lastFrameDelayMs;
    private volatile boolean repeat = false;
    private int position = 0;

    private PreviewData(@NonNull List<File> files, @NonNull Config config, int lastFrameDelayMs) {
        this.files = files;
        this.config = config;
        this.lastFrameDelayMs = lastFrameDelayMs;
    }

    /**
     * Takes the recording's current frames; frames recorded later are not part of the preview.
     */
    @NonNull
    static PreviewData create(@NonNull Context context, @NonNull StrategySettings recording) {
        List<File> files = new ArrayList<>(recording.getFiles());
        FrameOverlay overlay = recording.getLastFrameOverlay();
        if (overlay != null && !files.isEmpty()) {
            int last = files.size() - 1;
            files.set(last, overlay.saveWithOverlay(context, files.get(last)));
        }
        int delayMs = 1000 / recording.getTargetPlaybackFrameRate();
        return new PreviewData(files, new Config(delayMs), delayMs + recording.getLastFrameDelay());
    }

    int getNumberOfFrames() {
        return files.size();
    }

    /**
     * @return the next frame; after the last frame, null once unless repeating, and then the first
     * frame again
     */
    @Nullable
    PreviewFrame getNextFrame() {
        if (position == files.size()) {
            position = 0;
            if (!repeat || files.isEmpty()) {
                return null;
            }
        }
        int index = position++;
        boolean isLast = index == files.size() - 1;
        return new PreviewFrame(files.get(index).getPath(), isLast ? lastFrameDelayMs : config.delayMs);
    }

    /**
     * Makes the next {@link #getNextFrame()} return the first frame.
     */
    void rewind() {
        position = 0;
    }

    @NonNull
    Config getConfig() {
        return config;
    }

    void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
