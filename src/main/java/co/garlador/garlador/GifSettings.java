package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Process-wide settings of the GIF encoder.
 */
final class GifSettings {
    /**
     * The palette set with {@link Garlador#setGifColorTable(GifColorTable)}; null lets the encoder
     * pick the colors of each GIF.
     */
    @Nullable static volatile GifColorTable colorTable;

    private GifSettings() {
    }
}
