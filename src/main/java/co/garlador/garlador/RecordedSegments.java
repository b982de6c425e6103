package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The frames directory of a recording. Each frame is a PNG file named by its index; which of them
 * make up the recording is up to the subclass.
 */
abstract class RecordedSegments {

    @NonNull final File directory;

    RecordedSegments(@NonNull File directory) {
        this.directory = directory;
    }

    /**
     * Writes the frame to the file of the given index. A failed write is only logged, so the frame
     * is missing from the recording.
     */
    void addFrame(@NonNull Frame frame, int index) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(getFile(index));
            // PNG is lossless, so the quality argument of 0 has no effect.
            frame.bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        } catch (IOException e) {
            Logger.logWarning("Failed to write frame %d to %s: %s", index, directory, e.getMessage());
        } finally {
            ContextUtils.closeQuietly(stream);
        }
    }

    @NonNull
    File getFile(int index) {
        return new File(directory, Integer.toString(index));
    }

    /**
     * The files of the recording in playback order. Subclasses override either this or
     * {@link #getFrames()}: FrameBuffer names a range, FrameDirectory lists its directory.
     */
    List<File> getFiles() {
        return getFrames();
    }

    /**
     * The frame files in increasing frame order.
     */
    List<File> getFrames() {
        return getFiles();
    }
}
