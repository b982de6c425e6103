package co.garlador.garlador;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The media a recording is encoded to for a share. Each recording's media lives in its own
 * directory under {@link ContextUtils#getShareMediaDir(Context)}, one file per media key, so media
 * of older frames is never taken for the current one.
 */
enum MediaType {
    GIF("image/gif", ".gif", "GIF"),
    MP4("video/mp4", ".mp4", "MP4");

    /**
     * The video codec inside the MP4 files.
     */
    static final String AVC = "video/avc";

    final String mimeType;
    /**
     * The file name suffix, with its dot.
     */
    final String extension;
    final String displayName;

    MediaType(String mimeType, String extension, String displayName) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.displayName = displayName;
    }

    /**
     * @return the file that holds this media of the recording for the given media key, whether
     * it exists or not
     */
    @NonNull
    File getFile(@NonNull Context context, @NonNull String recordingId, @NonNull String mediaKey) {
        File dir = new File(ContextUtils.getShareMediaDir(context), "r" + Uri.encode(recordingId));
        return new File(dir, Uri.encode(mediaKey) + extension);
    }

    /**
     * @return the encoded file for the recording's media id, or null when there is no media id or
     * nothing was encoded for it
     */
    @Nullable
    File getExistingFile(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        if (mediaId == null) {
            return null;
        }
        File file = getFile(context, recordingId, mediaId);
        return file.exists() ? file : null;
    }

    /**
     * GIF is encoded in Java and always works. MP4 needs a video/avc encoder, and MediaMuxer,
     * which writes the file, needs API 18.
     */
    boolean isSupported(@NonNull Context context) {
        return this == GIF || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && findEncoder(AVC) != null);
    }

    /**
     * @return the first encoder of the given mime type in MediaCodecList, or null
     */
    @Nullable
    @SuppressWarnings("deprecation")
    static MediaCodecInfo findEncoder(@NonNull String mimeType) {
        // The static accessors are the ones available from API 16.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }
}
