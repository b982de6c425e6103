package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures the engine's OpenGL ES surface with glReadPixels on its render thread, see {@link JNI}.
 * The pixels are turned into a frame on this capturer's own thread.
 */
class OpenGLScreenCapture extends FrameCapturer {

    private final int glVersion;
    private final double scale;

    /**
     * @param glVersion major OpenGL ES version of the engine's context, 2 or 3
     * @param scale     size of the frame relative to the surface; 0 or less captures at full size
     */
    OpenGLScreenCapture(int glVersion, double scale) {
        this.glVersion = glVersion;
        this.scale = scale > 0 ? scale : 1.0;
    }

    @Override
    Handler getHandler() {
        return ContextUtils.createHandler("OpenGLScreenCapture");
    }

    /**
     * The view is not used: what is captured is the surface the engine renders to.
     */
    @Override
    protected void prepareView(View view) throws CaptureException {
        if (!JNI.hasRenderThread()) {
            throw new CaptureException("initRenderThread() has not been called from the render thread");
        }
        Logger.debug("Capturing OpenGL ES %d frames", glVersion);
    }

    /**
     * Queues a read of the next rendered frame.
     *
     * @return the size of the last captured frame (0x0 before the first), or null when the render
     * thread is unknown
     */
    @Nullable
    @Override
    public FrameSize captureFrame(@Nullable View view, @Nullable Rect crop) {
        super.captureFrame(view, crop);
        if (!isPrepared()) {
            return null;
        }
        final Rect cropRect = crop == null ? null : new Rect(crop);
        JNI.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                readPixels(cropRect);
            }
        });
        return new FrameSize(getWidth(), getHeight());
    }

    /**
     * Runs on the render thread. The crop rect is in surface pixels counted from the top left,
     * while GL counts rows from the bottom.
     */
    private void readPixels(@Nullable Rect crop) {
        long start = System.nanoTime();
        FrameSize surface = readNativeSize();
        final Rect area = new Rect(0, 0, surface.width, surface.height);
        if (area.isEmpty() || (crop != null && !area.intersect(crop))) {
            Logger.debug("Nothing to capture in a surface of %dx%d", surface.width, surface.height);
            return;
        }
        final ByteBuffer pixels = ByteBuffer.allocateDirect(area.width() * area.height() * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(area.left, surface.height - area.bottom, area.width(), area.height(),
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Logger.logTiming("OpenGLScreenCapture.readPixels", start);

        postToHandler(new Runnable() {
            @Override
            public void run() {
                // RGBA bytes are the memory layout of ARGB_8888. The rows come bottom up, so the
                // bitmap is flipped while it is scaled.
                Bitmap raw = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
                raw.copyPixelsFromBuffer(pixels);
                Matrix matrix = new Matrix();
                matrix.preScale((float) scale, (float) -scale);
                Bitmap frame = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
                if (frame != raw) {
                    raw.recycle();
                }
                deliverFrame(new Frame(frame));
            }
        });
    }
}
