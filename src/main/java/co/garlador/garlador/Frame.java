package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

/**
 * One captured frame on its way from a {@link FrameCapturer} to the numbered file that
 * {@link RecordedSegments#addFrame(Frame, int)} writes.
 */
class Frame {
    @NonNull final Bitmap bitmap;

    Frame(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
