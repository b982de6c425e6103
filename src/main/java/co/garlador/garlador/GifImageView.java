package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows the frames of a preview as a simple animation.
 */
@SuppressLint("AppCompatCustomView") @RequiresApi(18)
public class GifImageView extends ImageView implements Animatable {

    private final Runnable loadFrameTask = new LoadFrameTask();
    private final Runnable showFrameTask = new ShowFrameTask();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong firstFrameTime = new AtomicLong();
    private final Handler mainHandler;
    /**
     * Frame decoding runs on this handler's thread; the frame buffers, decodeOptions and
     * useFrontBuffer are only used by tasks posted here.
     */
    private final Handler frameHandler = ContextUtils.createHandler("GifImageViewFrameLoader");
    private final PreviewData previewData;
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Synchronized by the "lock" object
    private final Object lock = new Object();
    /**
     * Written by the frame thread and taken by the main thread, always under lock.
     */
    private Drawable pendingDrawable;
    private Drawable currentDrawable;

    /**
     * Decoding alternates between the two buffers, so a frame is not decoded into the bitmap the
     * view is showing.
     */
    private Bitmap frameBufferA;
    private Bitmap frameBufferB;
    private boolean useFrontBuffer = true;
    /**
     * Set while a decode is queued or running, so a slow decode is not joined by others.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Only touched in onWindowFocusChanged, on the main thread.
     */
    private boolean resumeOnFocus = false;

    public GifImageView(Context context, PreviewData previewData) {

        super(context);

        this.previewData = previewData;
        mainHandler = new Handler(context.getMainLooper());
        initFrameBuffers();

    }

    /**
     * Start rendering the animation.
     */
    @Override
    @Keep
    public void start() {

        long start = System.nanoTime();

        try {

            // With no frames, start does nothing and isRunning stays false.
            if (getNumberOfFrames() == 0) {

                Logger.logWarning("No frames to show");

            } else {

                // Marks the start so the first tick can log the time to the first frame.
                firstFrameTime.set(start);
                running.set(true);
                // A tick still posted from before is replaced, so only one chain of ticks runs.
                mainHandler.removeCallbacks(showFrameTask);
                mainHandler.post(showFrameTask);
                Logger.logTiming("GifImageView.start", start);

            }

          } catch (RuntimeException e) {

            Logger.logError(e);

        }

    }

    /**
     * Stop the animation, it can be resumed later.
     */
    @Override
    @Keep
    public void stop() {

        long start = System.nanoTime();

        try {

            // Only clears the flag; an already posted tick still runs once but no longer
            // reschedules itself.
            if (running.get()) {

                running.set(false);
                Logger.logTiming("GifImageView.stop", start);

            }

        } catch (RuntimeException error) {

            Logger.logError(error);

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            if (resumeOnFocus) {

                start();

            }

        } else {

            // Remembers whether the animation was running, so regaining focus restarts it only in
            // that case.
            resumeOnFocus = running.get();

            stop();

        }

    }

    /**
     * Get the number of frames that are part of this animation.
     */
    @Keep
    public int getNumberOfFrames() {

        return previewData.getNumberOfFrames();

    }

    private class LoadFrameTask implements Runnable {

        @Override
        public void run() {

            loadNextFrame();

            decoding.set(false);

        }

    }

    /**
     * Runs on the main thread at every tick: shows the decoded frame, then schedules the next tick
     * and the next decode.
     */
    private class ShowFrameTask implements Runnable {

        @Override
        public void run() {

            // Reset to -1 so the elapsed time and Logger.end() happen only once per start().
            long startTime = firstFrameTime.getAndSet(-1);

            try {

                if (startTime > 0) {

                    Logger.start("preview-first-frame");
                    Logger.startAt(startTime);

                }

                synchronized (lock) {

                    // If the next frame is not decoded yet this is null, and the view keeps its
                    // previous image.
                    currentDrawable = pendingDrawable;
                    pendingDrawable = null;

                }

                showFrameAndScheduleNext();

            } catch (RuntimeException e) {

                Logger.logError(e);

            } finally {

                if (startTime > 0) {

                    Logger.end();

                }

            }

        }

    }

    /**
     * Stop the animation and quit the frame loading thread
     */
    @Keep
    public void destroy() {

        long start = System.nanoTime();

        try {

            stop();

            frameHandler.removeCallbacks(null);

            // quitSafely lets messages already due finish before the loop ends; it needs API 18,
            // matching the class annotation.
            frameHandler.getLooper().quitSafely();

            Logger.logTiming("GifImageView.destroy", start);

        } catch (RuntimeException e) {

            Logger.logError(e);

        }

    }

    private void showFrameAndScheduleNext() {

        if (running.get()) {

            if (currentDrawable != null) {

                setImageDrawable(currentDrawable);

            }

            // Schedule the next swap and load the following frame in the background, unless the
            // last decode is still running: decodes then keep in step with the frames shown.
            mainHandler.postDelayed(showFrameTask, previewData.getConfig().delayMs);
            if (decoding.compareAndSet(false, true)) {
                postFrameTask(loadFrameTask);
            }

        }

    }

    /**
     * Load a frame from the file system.
     */
    private void loadNextFrame() {

        long start = System.nanoTime();

        try {

            // Before allocateBuffers both buffers are null, so the decoder allocates a new bitmap.
            decodeOptions.inBitmap = useFrontBuffer ? frameBufferA : frameBufferB;

            useFrontBuffer = !useFrontBuffer;

            PreviewFrame frame = previewData.getNextFrame();

            // Null means there is no next frame, which ends the animation.
            if (frame == null) {

                running.set(false);

            } else {

                Bitmap result = BitmapFactory.decodeFile(frame.path, decodeOptions);

                // A failed decode leaves the previous pending frame in place.
                if (result == null) {

                    Logger.log("Unable to decode frame, skipping");
                    Logger.logTiming("GifImageView.loadFileBytesUnsuccessful", start);

                } else {

                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), result);

                    synchronized (lock) {

                        pendingDrawable = drawable;

                    }

                    Logger.logTiming("GifImageView.loadFileBytes", start);

                }
            }
        } catch (RuntimeException error) {

            Logger.logError(error);

        }

    }

    /**
     * Tests if the animation is "running", not to be confused about frames
     * actually being rendered on the back end, this is a simple flag which
     * starting the first animation will set
     */
    @Keep
    @Override
    public boolean isRunning() {

        return running.get();

    }

    /**
     * Telling the view if the set animations should loop or not
     */
    @Keep
    public void setRepeat(boolean repeat) {

        previewData.setRepeat(repeat);

    }

    /**
     * Reads frames until one has valid dimensions, then allocates the two
     * frame buffers and displays the first frame
     */
    private void initFrameBuffers() {

        postFrameTask(new Runnable() {

            @Override
            public void run() {

                BitmapFactory.Options options = null;

                for (int reads = 0; ; ++reads) {

                    PreviewFrame frame = previewData.getNextFrame();

                    boolean endOfIterator = frame == null;

                    // A null frame only ends the search once at least getNumberOfFrames() reads
                    // have happened; an earlier null is skipped.
                    if (endOfIterator && reads >= previewData.getNumberOfFrames()) {

                        // Only stop if we have run out of frames and have visited all of them
                        break;

                    } else if (endOfIterator) {

                        continue;

                    }

                    options = readFrameDimensions(frame);

                    // With inJustDecodeBounds, a decode failure leaves the sizes at -1.
                    if (options.outHeight < 1 || options.outWidth < 1) {

                        Logger.debug("Unable to decode frame from %s, ignoring", frame.path);

                        options = null;

                    } else {

                        break;

                    }

                }

                // options stays null when no frame could be measured.
                if (options != null) {

                    allocateBuffers(options);

                    // The reads above only measured frames; playback starts at the first one.
                    previewData.rewind();

                    displayFrame();

                }

            }

        });

    }

    /**
     * Load the next frame and, if there are several frames, wait until the
     * new frame has been handed to the view
     */
    private void displayFrame() {

        loadNextFrame();

        // The frame thread waits until the main thread has taken the first drawable, so the
        // prefill below does not replace it before it is shown.
        final CountDownLatch latch = new CountDownLatch(1);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    synchronized (lock) {

                        currentDrawable = pendingDrawable;
                        pendingDrawable = null;
                        latch.countDown();

                    }

                    setImageDrawable(currentDrawable);
                } catch (RuntimeException error) {
                    Logger.logError(error);
                }
            }
        });

        // A single frame needs no wait and no second decode.
        if (getNumberOfFrames() > 1) {

            try {

                // The result is ignored: after the 2 second timeout the prefill goes ahead anyway.
                latch.await(2, TimeUnit.SECONDS);

            } catch (InterruptedException e) {

                Logger.logWarning("Interrupted while waiting for first frame to be displayed");

                // Restores the interrupt flag and skips the prefill.
                Thread.currentThread().interrupt();

                return;

            }

            // Prefill the second frame buffer with the next frame
            loadNextFrame();

        }

    }

    void postFrameTask(Runnable task) {

        frameHandler.post(task);

    }

    /**
     * Creates both frame buffers and configures the decoding options
     */
    private void allocateBuffers(@NonNull BitmapFactory.Options options) {

        // RGB_565 uses 2 bytes per pixel with no alpha; a 1280x720 frame takes 1,843,200 bytes per
        // buffer.
        frameBufferA = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);

        frameBufferB = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);

        decodeOptions.inBitmap = frameBufferA;

        // Decode at half width and height
        decodeOptions.inSampleSize = 2;

        // Matches the buffers' config so decodes can reuse them.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

    }

    /**
     * Loads the frame to read the dimensions, we use these to reserve the two
     * frame buffers
     */
    @NonNull
    private static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame frame) {

        long start = System.nanoTime();

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(frame.path, options);

        Logger.logTiming("GifImageView.getFrameDimensions", start);

        return options;

    }

}
