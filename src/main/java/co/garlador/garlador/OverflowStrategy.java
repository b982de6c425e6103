package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * What a recording does with its frames once it holds {@link RecordingConfig#maxFrames(int)} of them.
 */
@Keep
public enum OverflowStrategy {
    /**
     * Keep the newest frames, dropping the oldest.
     */
    LATEST,
    /**
     * Keep frames from the whole recording, dropping every other frame each time it is full.
     */
    TIMELAPSE,
    /**
     * Keep the frames around the moment with the most score changes, see
     * {@link Garlador#registerScoreChange(int)}.
     */
    HIGHLIGHT
}
