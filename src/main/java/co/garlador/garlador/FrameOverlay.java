package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Base class for the last frame overlay. It shares the drawing and
 * serialization functionality of the two different types of subclasses,
 * which map to either a file path or a drawable resource identifier
 */
abstract class FrameOverlay {

    /**
     * One identity matrix shared by all overlays, so the overlay is drawn at the origin without
     * any transform.
     */
    private static final Matrix matrix = new Matrix();

    /**
     * Gets an overlay from an asset file path.
     *
     * @param overlay
     *     The file path of the overlay.
     */
    static FrameOverlay fromFilePath(String overlay) {
        return new FileFrameOverlay(overlay);
    }

    /**
     * Gets an overlay from a drawable resource id.
     *
     * @param resourceId
     *     The drawable resource of the overlay.
     */
    static FrameOverlay fromDrawableResource(int resourceId) {
        return new ResourceFrameOverlay(resourceId);
    }

    /**
     * Attempts to save the last frame with the overlay as PNG, if writing
     * fails this method will return the {@code original} file as is
     */
    @NonNull
    File saveWithOverlay(Context context, File original) {

        // The result is always written to "-1" in the directory above the original's, so each call
        // overwrites the previous result and a listing of the frames directory never shows it.
        File file = new File(original.getParentFile().getParentFile(), "-1");

        FileOutputStream stream = null;

        try{

            Bitmap bitmap = addOverlay(context, BitmapFactory.decodeFile(original.getAbsolutePath()));

            stream = new FileOutputStream(file);

            // PNG is lossless, so the quality argument of 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

            bitmap.recycle();

        } catch (IOException | RuntimeException e) {

            Logger.log("An exception occurred while saving the last frame with the overlay: %s", e.getLocalizedMessage());

            // On a failure to read or write the frame the caller gets the untouched original file back.
            file = original;

        } finally {

            ContextUtils.closeQuietly(stream);

        }

        return file;

    }

    /**
     * Blend the frame overlay with the frame
     *
     * @param context
     *     Context for opening the resource
     * @param frame
     *     Frame to draw the overlay on
     */
    Bitmap addOverlay(@NonNull Context context, @NonNull Bitmap frame) {

        long start = System.nanoTime();

        // A mutable ARGB_8888 copy is drawn on, since a Canvas needs a mutable bitmap; the
        // untouched frame can then be returned on failure.
        Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, true);

        try {

            // Logged first, so an error that drawOverlay logs is the value that stays.
            Logger.logValue("lastFrameOverlay", getSource());

            // Any failure opening or drawing discards the copy and returns the input frame
            // instead.
            drawOverlay(copy, openOverlayStream(context));

        } catch (IOException e) {

            Logger.log("Failed to add the last frame overlay image, got %s (traceback: %s)", e.getMessage(), Logger.stackTraceOf(e));

            Logger.logValue("lastFrameOverlay", "error");

            Logger.logValue("lastFrameOverlayError", e.getMessage());

            return frame;

        } catch (RuntimeException error) {

            Logger.logValue("lastFrameOverlay", "error");

            Logger.logValue("lastFrameOverlayError", error.getMessage());

            Logger.logError(error);

            return frame;

        }

        // Timing is only logged when the overlay was applied without an exception.
        Logger.logTiming("getLastFrameWithOverlay", start);

        return copy;

    }

    /**
     * Draw the overlay on top of the copied frame
     *
     * @param frameCopy
     *     Copied frame bitmap to draw upon
     * @param overlay
     *     Stream of the overlay image
     */
    private void drawOverlay(Bitmap frameCopy, InputStream overlay) {

        long start = System.nanoTime();

        // Null means the stream held no decodable image; the copy is then left without an overlay.
        Bitmap overlayBitmap = BitmapFactory.decodeStream(overlay, null, null);

        ContextUtils.closeQuietly(overlay);

        if(overlayBitmap == null){

            Logger.logWarning("Last frame overlay could not be decoded, skipping");

            Logger.logValue("lastFrameOverlay", "error");

            Logger.logValue("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");

            return;

        }

        Logger.logValue("lastFrameOverlayHeight", overlayBitmap.getHeight());

        Logger.logValue("lastFrameOverlayWidth",  overlayBitmap.getWidth());

        // Stretched to exactly the frame size, ignoring aspect ratio, with filtering off.
        Bitmap resized = Bitmap.createScaledBitmap(overlayBitmap, frameCopy.getWidth(), frameCopy.getHeight(), false);

        Canvas canvas = new Canvas(frameCopy);

        // A null paint draws with default alpha blending, so transparent parts of the overlay keep
        // the frame visible.
        canvas.drawBitmap(resized, matrix, null);

        Logger.logTiming("addLastFrameOverlay", start);

    }

    @Override
    public String toString() {

        if (this instanceof FileFrameOverlay) {

            return "lastFrameOverlayAsset=" + ((FileFrameOverlay) this).filePath;

        }

        if (this instanceof ResourceFrameOverlay) {

            return "lastFrameOverlayDrawable=" + ((ResourceFrameOverlay) this).resourceId;

        }

        return "lastFrameOverlay=unkown";

    }

    /**
     * Opens the image file or drawable resource as an input stream
     *
     * @param context
     *     Context for the asset/resource manager
     * @return Opened input stream
     * @throws IOException
     *     If the overlay cannot be opened
     */
    abstract InputStream openOverlayStream(Context context) throws IOException;

    /**
     * @return Name of the resource which is used in the log
     */
    abstract String getSource();

    static class Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {

        @Override
        public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            JsonObject root = json.getAsJsonObject();

            JsonElement filePath = root.get("filePath");

            // "filePath" is checked first; an object with neither key yields null.
            if (filePath != null) {

                return FrameOverlay.fromFilePath(filePath.getAsString());

            }

            JsonElement drawableResource = root.get("drawableResource");

            if (drawableResource != null) {

                return FrameOverlay.fromDrawableResource(drawableResource.getAsInt());

            }

            return null;

        }

        @Override
        public JsonElement serialize(FrameOverlay src, Type typeOfSrc, JsonSerializationContext context) {

            if (src instanceof FileFrameOverlay) {

                // Serialized under its concrete class; deserialize only recognises output
                // containing a "filePath" or "drawableResource" key.
                return context.serialize(src, FileFrameOverlay.class);

            } else if (src instanceof ResourceFrameOverlay) {

                return context.serialize(src, ResourceFrameOverlay.class);

            }

            return null;

        }
    }
}
