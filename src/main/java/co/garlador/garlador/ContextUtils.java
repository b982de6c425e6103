package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Helpers shared by the SDK's parts: threads, callbacks, the SDK's directories and files.
 *
 * Directories: recordings that may be kept across starts live under files/garlador/recordings,
 * media waiting for a retried upload under files/garlador/retry. Everything under
 * cache/garlador (encoded share media and upload copies) may be deleted at any start.
 */
final class ContextUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final SecureRandom random = new SecureRandom();
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyz0123456789";

    private ContextUtils() {
    }

    /**
     * @return a handler on a new thread with the given name
     */
    @NonNull
    static Handler createHandler(@NonNull String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * Runs an app callback on the main thread. An exception thrown by the app's code is logged with
     * the place where the callback was registered, and does not reach the SDK's threads.
     */
    static void runCallback(@NonNull final BaseCallback callback, @NonNull final Runnable runnable) {
        final String callSite = BaseCallback.CALL_SITE.get();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Logger.error("%s threw an exception (registered %s)", callback.getClass().getName(), callSite);
                    Logger.logError(e);
                }
            }
        });
    }

    /**
     * @return the name with the first caller outside the SDK, e.g. "share at com.game.Main.onClick(Main.java:12)"
     */
    @NonNull
    static String callSite(@NonNull String name) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().startsWith(ContextUtils.class.getPackage().getName())) {
                return name + " at " + element;
            }
        }
        return name;
    }

    /**
     * True for a link on the share-link host, or for any link that carries a referral code in _m.
     */
    static boolean isGarladorUri(@NonNull Uri uri) {
        if (!uri.isHierarchical()) {
            return false;
        }
        Container container = Container.getInstance();
        String host = container != null
                ? container.getContext().getString(R.string.garlador_host) : "share-links.example";
        return host.equals(uri.getHost()) || uri.getQueryParameter("_m") != null;
    }

    @NonNull
    static Date now() {
        return new Date(Clock.now());
    }

    @Nullable
    static String formatDate(@Nullable Date date) {
        return date == null ? null : DateFormats.getInstance().format(date);
    }

    @NonNull
    static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    static boolean isNotEmpty(@Nullable String text) {
        return text != null && !text.isEmpty();
    }

    @NonNull
    static String join(@NonNull List<String> parts, @NonNull String separator) {
        return TextUtils.join(separator, parts);
    }

    static String getPlatformTag(@NonNull Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static void reportDisabledRecording(@NonNull Context context) {
        Logger.info("Recording in %s while completed recordings are not kept; they are deleted at the next start",
                context.getPackageName());
    }

    // ---------------------------------------------------------------------------------------------
    // Directories

    @NonNull
    static File getGarladorDirectory(@NonNull Context context) {
        return directory(new File(context.getFilesDir(), "garlador"));
    }

    @NonNull
    static File getRecordingDir(@NonNull Context context, @NonNull String recordingId) {
        // The empty id is a valid recording id, so every name gets a prefix.
        return directory(new File(new File(getGarladorDirectory(context), "recordings"), "r" + Uri.encode(recordingId)));
    }

    @NonNull
    static File getRecordingStateFile(@NonNull Context context, @NonNull String recordingId) {
        return new File(getRecordingDir(context, recordingId), "state.json");
    }

    @NonNull
    static File getBufferDirectory(@NonNull Context context, @NonNull String bufferName) {
        return directory(new File(getRecordingDir(context, bufferName), "frames"));
    }

    @NonNull
    static File getShareMediaDir(@NonNull Context context) {
        return directory(new File(context.getCacheDir(), "garlador/media"));
    }

    @NonNull
    static File getUploadDir(@NonNull Context context) {
        return directory(new File(context.getCacheDir(), "garlador/upload"));
    }

    @NonNull
    static File getRetryDir(@NonNull Context context) {
        return directory(new File(getGarladorDirectory(context), "retry"));
    }

    /**
     * Deletes the given recordings, those on disk at start. Called when completed recordings are not kept.
     */
    static void deleteStaleData(@Nullable File[] recordings) {
        if (recordings != null) {
            for (File recording : recordings) {
                deleteDirectory(recording);
            }
        }
    }

    private static File directory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.logWarning("Unable to create directory %s", dir.getAbsolutePath());
        }
        return dir;
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @return true when nothing is left at the path
     */
    static boolean deleteDirectory(@NonNull File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return deleteIfExists(file);
    }

    static boolean deleteIfExists(@NonNull File file) {
        return !file.exists() || file.delete();
    }

    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                Logger.debug("Failed to close %s: %s", closeable, e.getMessage());
            }
        }
    }

    /**
     * @return the extension with its dot, e.g. ".gif", or the empty string
     */
    @NonNull
    static String getFileSuffix(@NonNull File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Sorts the list in place by modification time.
     */
    @NonNull
    static List<File> sortFiles(@NonNull List<File> files, final boolean oldestFirst) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                return oldestFirst ? order : -order;
            }
        });
        return files;
    }

    /**
     * Copies a file into the upload directory.
     *
     * @return the copy, or null when copying failed
     */
    @Nullable
    static File copyToCache(@NonNull Context context, @NonNull File file) {
        File copy = new File(getUploadDir(context), randomString(8) + getFileSuffix(file));
        try {
            copy(new FileInputStream(file), copy);
            return copy;
        } catch (IOException e) {
            Logger.info("Failed to copy %s: %s", file, e.getMessage());
            return null;
        }
    }

    @NonNull
    static String getResourceUri(int resourceId, @NonNull Context context) {
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }

    /**
     * Writes a drawable resource as a PNG into the share media directory, which is cleaned at
     * start on the share thread that makes these files, not on the API thread.
     *
     * @return the file, or null when the resource could not be decoded or written
     */
    @Nullable
    static File drawableToFile(@NonNull Context context, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            Logger.logWarning("Unable to decode fallback image resource %d", resourceId);
            return null;
        }
        File file = new File(getShareMediaDir(context), "fallback-" + resourceId + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Logger.logWarning("Unable to write fallback image: %s", e.getMessage());
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies an asset into the share media directory, as {@link #drawableToFile} does.
     *
     * @return the file, or null when the asset could not be read
     */
    @Nullable
    static File assetToFile(@NonNull Context context, @NonNull String assetPath) {
        File file = new File(getShareMediaDir(context), new File(assetPath).getName());
        try {
            copy(context.getAssets().open(assetPath), file);
            return file;
        } catch (IOException e) {
            Logger.logWarning("Unable to read fallback image asset %s: %s", assetPath, e.getMessage());
            return null;
        }
    }

    private static void copy(InputStream in, File destination) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
