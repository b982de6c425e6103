package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * One frame of a {@link PreviewData}: the file to show and for how long.
 */
class PreviewFrame {
    @NonNull final String path;
    final int delayMs;

    PreviewFrame(@NonNull String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
