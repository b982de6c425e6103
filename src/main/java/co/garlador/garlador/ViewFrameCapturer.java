package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures a View by drawing it into a bitmap on the main thread.
 */
class ViewFrameCapturer extends FrameCapturer {

    private final double scale;

    /**
     * @param scale size of the frame relative to the view; 0 or less captures at full size
     */
    ViewFrameCapturer(double scale) {
        this.scale = scale > 0 ? scale : 1.0;
    }

    @Override
    Handler getHandler() {
        // Views may only be drawn on the main thread.
        return new Handler(Looper.getMainLooper());
    }

    @Override
    protected void prepareView(View view) throws CaptureException {
        if (view == null) {
            throw new CaptureException("No view to capture");
        }
    }

    /**
     * Schedules drawing the cropped part of the view on the main thread.
     *
     * @return the size of the frame, or null when there is nothing to capture
     */
    @Nullable
    @Override
    public FrameSize captureFrame(@Nullable final View view, @Nullable Rect crop) {
        super.captureFrame(view, crop);
        if (view == null || !isPrepared()) {
            return null;
        }
        // The crop rect is in view pixels; the part outside the view is left out.
        final Rect area = new Rect(0, 0, view.getWidth(), view.getHeight());
        if (area.isEmpty() || (crop != null && !area.intersect(crop))) {
            Logger.debug("Nothing to capture in a view of %dx%d", view.getWidth(), view.getHeight());
            return null;
        }
        final int width = Math.max(1, (int) Math.round(area.width() * scale));
        final int height = Math.max(1, (int) Math.round(area.height() * scale));
        postToHandler(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.scale((float) width / area.width(), (float) height / area.height());
                canvas.translate(-area.left, -area.top);
                view.draw(canvas);
                Logger.logTiming("ViewFrameCapturer.draw", start);
                deliverFrame(new Frame(bitmap));
            }
        });
        return new FrameSize(width, height);
    }
}
