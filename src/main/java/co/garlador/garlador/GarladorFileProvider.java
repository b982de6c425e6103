package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

/**
 * Serves the SDK's share media to other apps, read-only. A file under the app's files or cache
 * directory is offered as {@code content://<authority>/files/<path>} or
 * {@code content://<authority>/cache/<path>}. Declared in the manifest with the authority
 * {@code <package>.garlador_file_provider}; apps can read a Uri once they were granted it.
 */
public class GarladorFileProvider extends ContentProvider {
    private static final String[] ROOT_NAMES = {"files", "cache"};

    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), context.getCacheDir()};
    }

    /**
     * @return the content Uri of the file
     * @throws IllegalArgumentException when the file is outside the files and cache directories
     */
    @NonNull
    public static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        try {
            String path = file.getCanonicalPath();
            File[] roots = roots(context);
            for (int i = 0; i < roots.length; i++) {
                String root = roots[i].getCanonicalPath() + "/";
                if (path.startsWith(root)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(ROOT_NAMES[i])
                            .appendEncodedPath(Uri.encode(path.substring(root.length()), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve " + file, e);
        }
        throw new IllegalArgumentException("Not in the files or cache directory: " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @NonNull
    @Override
    public String getType(@NonNull Uri uri) {
        String name = uri.getLastPathSegment();
        for (MediaType mediaType : MediaType.values()) {
            if (name != null && name.endsWith(mediaType.extension)) {
                return mediaType.mimeType;
            }
        }
        // Fallback images, e.g. image/png
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only, unable to open " + uri + " with mode " + mode);
        }
        File file = getFile(uri);
        if (file == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the display name and size, the columns receiving apps ask for.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file = getFile(uri);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    /**
     * Maps a Uri made by {@link #getUriForFile} back to its file.
     *
     * @return the file, or null when the Uri names no root
     */
    @Nullable
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File[] roots = roots(getContext());
        for (int i = 0; i < roots.length; i++) {
            if (segments.size() > 1 && ROOT_NAMES[i].equals(segments.get(0))) {
                return new File(roots[i], uri.getPath().substring(ROOT_NAMES[i].length() + 2));
            }
        }
        return null;
    }
}
