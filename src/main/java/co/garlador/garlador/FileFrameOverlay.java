package co.garlador.garlador;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A last frame overlay read from an asset file.
 */
class FileFrameOverlay extends FrameOverlay {

    /**
     * Path of the overlay within the app's assets; the JSON key FrameOverlay.Serializer looks for.
     */
    final String filePath;

    FileFrameOverlay(String filePath) {
        this.filePath = filePath;
    }

    @Override
    InputStream openOverlayStream(Context context) throws IOException {
        return context.getAssets().open(filePath);
    }

    @Override
    String getSource() {
        return "path";
    }
}
