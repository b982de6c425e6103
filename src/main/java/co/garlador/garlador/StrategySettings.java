package co.garlador.garlador;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * A recording: its settings, taken from a {@link RecordingConfig}, and its state. Frames come from
 * the {@link FrameCapturer}, at most at the target frame rate, and go to the overflow strategy,
 * which writes them as numbered files and decides which of them make up the recording.
 *
 * Frames arrive on the capturer's thread, so the state is guarded by this object's lock;
 * RecordingStore holds it while saving.
 */
class StrategySettings implements FrameCapturer.SizeListener, FrameCapturer.FrameListener {

    private final String id;
    private final BaseOverflowStrategy overflowStrategy;
    @Nullable private final Rect cropRect;
    private final int targetFrameRate;
    private final int lastFrameDelay;
    private final int maxFrames;
    private final int targetPlaybackFrameRate;
    private final double peakLocation;
    @Nullable private final FrameOverlay lastFrameOverlay;

    /** The measured frame rate, the target rate until two frames have been measured. */
    private int frameRate;
    @Nullable private String mediaId;
    private int width;
    private int height;
    @Nullable private Date dateCreated;
    @Nullable private Date dateFinished;

    private FrameCapturer frameCapturer = RecordingManager.getFrameCapturer();
    private final FpsCounter fpsCounter = new FpsCounter(10);
    /** SystemClock.elapsedRealtime() before which capture requests are dropped. */
    private long nextCaptureTime;
    /** The running capture loop; null when paused. */
    @Nullable private Runnable captureTask;

    /**
     * @param config the settings; its strategy object becomes the recording's
     * @param isNew  true for a new recording, whose strategy starts empty in the frames directory
     *               named by the id; false when RecordingSerializer restores one, whose strategy
     *               comes with its state and directory
     */
    StrategySettings(@NonNull RecordingConfig config, boolean isNew) {
        id = config.getRecordingId();
        overflowStrategy = config.getStrategy();
        cropRect = config.getCropRect();
        targetFrameRate = config.getFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        maxFrames = config.getMaxFrames();
        targetPlaybackFrameRate = config.getPlaybackFrameRate();
        peakLocation = config.getPeakLocation();
        lastFrameOverlay = config.getLastFrameOverlay();
        frameRate = targetFrameRate;
        if (isNew) {
            dateCreated = ContextUtils.now();
            overflowStrategy.applySettings(this);
        }
    }

    /**
     * A null config matches the empty id, like everywhere a config may be null.
     */
    boolean matches(@Nullable RecordingConfig config) {
        return id.equals(config == null ? "" : config.getRecordingId());
    }

    /**
     * Captures the view at the target frame rate until {@link #pause()} or {@link #release()}.
     * The loop runs on the capturer's thread; a later start replaces it.
     */
    synchronized void start(@Nullable final View view) {
        Logger.debug("Starting %s", this);
        captureTask = new Runnable() {
            @Override
            public void run() {
                synchronized (StrategySettings.this) {
                    if (captureTask == this) {
                        captureFrame(view, false);
                        frameCapturer.postToHandler(this, 1000 / targetFrameRate);
                    }
                }
            }
        };
        frameCapturer.postToHandler(captureTask);
    }

    /**
     * Requests a frame from the capturer. Requests closer together than the target frame rate
     * allows are dropped; a request the capturer turns down does not count.
     *
     * @param forceRefresh handed to the overflow strategy's canRecord
     */
    synchronized void captureFrame(@Nullable View view, boolean forceRefresh) {
        long now = SystemClock.elapsedRealtime();
        if (now < nextCaptureTime || !overflowStrategy.canRecord(forceRefresh)) {
            return;
        }
        // The capturer is shared, so it reports to whichever recording asked last.
        frameCapturer.setSizeListener(this);
        frameCapturer.setFrameListener(this);
        if (frameCapturer.captureFrame(view, cropRect) != null) {
            nextCaptureTime = now + 1000 / targetFrameRate;
        }
    }

    @Override
    public synchronized void onFrameCaptured(@NonNull Frame frame) {
        overflowStrategy.addFrame(frame);
        frame.bitmap.recycle();
        int fps = fpsCounter.tick();
        if (fps > 0) {
            frameRate = fps;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        setSize(width, height);
    }

    /**
     * Stops the capture loop and drops captures not yet taken.
     */
    synchronized void pause() {
        captureTask = null;
        frameCapturer.cancelPending();
    }

    /**
     * Stops capturing and marks the recording finished: the next start replaces it.
     */
    synchronized void release() {
        pause();
        if (dateFinished == null) {
            dateFinished = ContextUtils.now();
        }
    }

    /**
     * Writes the state to disk, so the recording can be restored.
     */
    synchronized void commit() {
        Container.getInstance().getRecordingStore().save(this);
    }

    synchronized boolean isFinished() {
        return dateFinished != null;
    }

    /**
     * @return the frame files of the recording in playback order
     */
    @NonNull
    synchronized List<File> getFiles() {
        return overflowStrategy.getFiles();
    }

    int getFrameCount() {
        return getFiles().size();
    }

    /**
     * @return how long the recording plays, in milliseconds
     */
    int getDurationMs() {
        int frames = getFrameCount();
        return frames == 0 ? 0 : frames * (1000 / targetPlaybackFrameRate) + lastFrameDelay;
    }

    boolean isMediaReady() {
        return getFrameCount() > 0;
    }

    /**
     * @return a key that changes with every recorded frame, naming the media encoded from the
     * current frames; null when there are no frames
     */
    @Nullable
    synchronized String getShareMediaKey() {
        return isMediaReady() ? Integer.toString(overflowStrategy.getVersion()) : null;
    }

    @NonNull String getId() { return id; }
    /** Names the frames directory, see ContextUtils.getBufferDirectory. */
    @NonNull String getBufferName() { return id; }
    BaseOverflowStrategy getOverflowStrategy() { return overflowStrategy; }
    @Nullable Rect getCropRect() { return cropRect; }
    int getTargetFrameRate() { return targetFrameRate; }
    int getLastFrameDelay() { return lastFrameDelay; }
    int getMaxFrames() { return maxFrames; }
    int getTargetPlaybackFrameRate() { return targetPlaybackFrameRate; }
    double getPeakLocation() { return peakLocation; }
    @Nullable FrameOverlay getLastFrameOverlay() { return lastFrameOverlay; }

    synchronized int getFrameRate() { return frameRate; }
    synchronized void setFrameRate(int frameRate) { this.frameRate = frameRate; }
    @Nullable synchronized String getMediaId() { return mediaId; }
    synchronized void setMediaId(@Nullable String mediaId) { this.mediaId = mediaId; }
    synchronized int getWidth() { return width; }
    synchronized int getHeight() { return height; }
    synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    @Nullable synchronized Date getDateCreated() { return dateCreated; }
    synchronized void setDateCreated(@Nullable Date dateCreated) { this.dateCreated = dateCreated; }
    @Nullable synchronized Date getDateFinished() { return dateFinished; }
    synchronized void setDateFinished(@Nullable Date dateFinished) { this.dateFinished = dateFinished; }

    synchronized void setFrameCapturer(@NonNull FrameCapturer frameCapturer) {
        this.frameCapturer = frameCapturer;
    }

    @Override
    public String toString() {
        return "recording '" + id + "' (" + overflowStrategy.getName() + ")";
    }
}
