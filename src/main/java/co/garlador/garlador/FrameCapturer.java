package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

abstract class FrameCapturer {
    interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    interface FrameListener {
        void onFrameCaptured(@NonNull Frame frame);
    }

    /**
     * Initialised before any subclass constructor body runs, so a subclass getHandler must not
     * rely on its own fields.
     */
    private final Handler handler = getHandler();

    private int width;
    private int height;

    private SizeListener sizeListener;
    private volatile FrameListener frameListener;
    private boolean prepared = false;

    /**
     * The base class only prepares the view, once, and always returns null; subclasses call it and
     * produce the frame size. After a CaptureException prepared stays false, so the next call
     * tries again.
     */
    @Nullable
    @CallSuper
    public FrameSize captureFrame(@Nullable View view, @Nullable Rect crop) {
        if (!prepared) {
            try {
                prepareView(view);
                prepared = true;
            } catch (CaptureException e) {
                Logger.info("Failed to prepare view for capture: %s", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Post a runnable to the queue.  The queue used may vary based on the implementation,
     * and is constructed through the getHandler method.
     *
     * @param runnable the runnable to post.
     */
    void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    void postToHandler(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    /**
     * Hands a captured frame, and its size, to the listeners. Subclasses call it on their capture
     * thread once the frame's pixels are in its bitmap.
     */
    void deliverFrame(@NonNull Frame frame) {
        setSize(frame.bitmap.getWidth(), frame.bitmap.getHeight());
        FrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrameCaptured(frame);
        }
    }

    /**
     * Attempt to stop all pending captures of the frame.  A capture might still occur if it is being processed
     * at the time this is called.
     */
    void cancelPending() {
        // A null token removes every pending callback and message on this handler, not just
        // captures.
        handler.removeCallbacksAndMessages(null);
    }

    protected abstract void prepareView(View view) throws CaptureException;

    /**
     * Get the handler to use to get the framecapturer to work.
     *
     * @return the handler to use to queue frame captures.
     */
    abstract Handler getHandler();

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The listener runs synchronously on the caller's thread on every call, even when the size
        // is unchanged.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    FrameSize readNativeSize() {
        // Only the first two elements of the returned array are read.
        int[] nativeSize = JNI.getViewportSize();
        return new FrameSize(nativeSize[0], nativeSize[1]);
    }

    boolean isPrepared() {
        return prepared;
    }
}
