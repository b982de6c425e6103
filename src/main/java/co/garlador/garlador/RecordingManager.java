package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages access to the current recording, and keeps it in sync with persistent data stored in recording storage.
 */
class RecordingManager {
    /**
     * Gates nothing by itself: startRecording still starts while disabled and only reports it.
     * prepareRecording also uses it to keep finished recordings on disk.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * True from startRecording until pauseRecording or releaseRecording; registerScoreChange and
     * startRecording check it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private final Context context;
    private final RecordingStore storage;

    private Analytics analytics;
    private Session session;

    @Nullable private volatile StrategySettings currentRecording;

    // Handler on which the asynchronous recording work is posted
    private Handler handler = ContextUtils.createHandler("RecordingManager");

    private final FrameCaptureTask captureTask = new FrameCaptureTask();
    /**
     * A fixed pool of three CaptureParams moves between these two queues. captureFrame takes one
     * from freeParams and puts it in pendingParams, and FrameCaptureTask hands it back. With only
     * three objects, neither queue can overflow, so add() never throws here.
     */
    private final ArrayBlockingQueue<CaptureParams> pendingParams = new ArrayBlockingQueue<>(3);
    private final ArrayBlockingQueue<CaptureParams> freeParams = new ArrayBlockingQueue<>(3);
    @NonNull private volatile RecordingConfig defaultConfig = new RecordingConfig();

    // Frame capturer given to restored recordings, created lazily unless one has been set.
    protected static FrameCapturer frameCapturer;

    /**
     * Runs on the handler thread and consumes one pending capture per run. The finally block
     * returns the params to the pool even if captureAndCommitFrame throws; otherwise the pool would
     * shrink and later frames would be skipped.
     */
    private class FrameCaptureTask implements Runnable {
        @Override
        public void run() {
            CaptureParams params = null;
            try {
                // poll rather than take, so the handler thread never blocks when a post arrives
                // with nothing queued.
                params = pendingParams.poll();
                if (params == null) {
                    Logger.debug("No params available for capture, skipping frame");
                    return;
                }
                captureAndCommitFrame(params.getView(), params.getConfig(), params.isForceRefresh());
            } finally {
                if (params != null) {
                    // Cleared so a pooled object does not keep the view and config alive between
                    // frames.
                    params.set(null, null, false);
                    freeParams.add(params);
                }
            }
        }
    }

    public RecordingManager(Context context) {
        final Container container = Container.getInstance();
        this.context = context.getApplicationContext();
        storage = container.getRecordingStore();
        analytics = container.getAnalytics();
        session = container.getSession();
        // Must run before any captureFrame call, or every frame is dropped for lack of free
        // params.
        fillFreeParams();
    }

    private void fillFreeParams() {
        for (int i = 0; i < 3; i++) {
            freeParams.add(new CaptureParams());
        }
    }

    private class CaptureParams {
        private View view;
        private RecordingConfig config;
        private boolean forceRefresh;

        synchronized void set(View view, RecordingConfig config, boolean forceRefresh) {
            this.view = view;
            this.config = config;
            this.forceRefresh = forceRefresh;
        }

        public synchronized View getView() { return view; }
        public synchronized RecordingConfig getConfig() { return config; }
        public synchronized boolean isForceRefresh() { return forceRefresh; }
    }

    /**
     * Sets the default recording configuration used by startRecordingAsync/captureFrame when no config is specified.
     *
     * @param config the new configuration
     */
    void setConfig(@Nullable RecordingConfig config) {
        // Null resets to a fresh default rather than keeping the previous config.
        if (config == null) {
            defaultConfig = new RecordingConfig();
        } else {
            defaultConfig = config;
        }
    }

    /**
     * Gets the default recording configuration.
     * @return The default recording configuration.
     */
    @NonNull
    RecordingConfig getConfig() {
        return defaultConfig;
    }

    /**
     * Hands a score change to the overflow strategy of the started recording
     * @param score - the number of points scored.
     */
    void registerScoreChange(int score) {
        StrategySettings recording = currentRecording;
        // Ignored when nothing is started; the score is not remembered for a later recording.
        if (!started.get() || recording == null) {
            return;
        }
        recording.getOverflowStrategy().registerScoreChange(score);
    }

    /**
     * Read-only lookup: neither sets currentRecording nor saves. A newly created recording is
     * returned without being persisted. A null config is treated as a default RecordingConfig.
     */
    StrategySettings getOrCreateRecording(RecordingConfig config) {
        config = config == null ? new RecordingConfig() : config;
        StrategySettings recording = currentRecording;
        if (recording != null && recording.matches(config)) {
            Logger.debug("Getting in-memory recording");
        } else {
            recording = storage.loadById(config.getRecordingId());
            if (recording != null) {
                Logger.debug("Getting restored recording " + recording);
            } else {
                recording = config.createRecording(context);
                Logger.debug("Created new recording " + recording);
            }
        }
        return recording;
    }

    /**
     * Allow frame capture to happen by enabling the recording manager.
     */
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    /**
     * @return true if recording is active, false if it is not.
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * @return number of frames captured
     */
    public int getFrameCount(@Nullable String recordingId) {
        // A null session id is looked up as the empty id.
        String id = recordingId == null ? "" : recordingId;
        return getOrCreateRecording(new RecordingConfig().id(id)).getFrameCount();
    }

    /**
     * @return duration of captured recording in milliseconds
     */
    public int getDurationMs(@Nullable String recordingId) {
        String id = recordingId == null ? "" : recordingId;
        return getOrCreateRecording(new RecordingConfig().id(id)).getDurationMs();
    }

    /**
     * Start a recording.
     *
     * Will do nothing if a recording matching the config is already started.
     */
    void startRecording(View view, @NonNull RecordingConfig config) {
        StrategySettings recording = currentRecording;
        // Restarts when there is no current recording, the current one does not match, or it has
        // been paused or released.
        if (recording == null || !recording.matches(config) || !started.get()) {
            if (!enabled.get()) {
                ContextUtils.reportDisabledRecording(context);
            }
            recording = prepareRecording(config);
            recording.start(view);
            // started is set before commit, so the flag is already true while the state is being
            // written.
            started.set(true);
            recording.commit();
        }
    }

    void startRecordingAsync(final View view, @Nullable RecordingConfig config) {
        // The config is resolved now, not when the runnable runs, so a later setConfig does not
        // affect a start already posted.
        final RecordingConfig resolvedConfig = config == null ? defaultConfig : config;
        postToHandler(new Runnable() {
            @Override
            public void run() {
                startRecording(view, resolvedConfig);
            }
        });
    }

    /**
     * Captures a frame for the recording given by the config, and deletes share media files of the recording
     * that may have become stale.
     */
    void captureAndCommitFrame(@Nullable View view, @Nullable RecordingConfig config, boolean forceRefresh) {
        // Captures into the recording chosen by prepareRecording, which may switch, restore or
        // create the current recording. The share media key is read after the capture and commit,
        // and files for that key are deleted; a failed delete only logs a warning.
        StrategySettings recording = prepareRecording(config);
        recording.captureFrame(view, forceRefresh);

        String shareMediaKey = recording.getShareMediaKey();
        recording.commit();

        if (shareMediaKey != null) {
            for (MediaType mediaType : MediaType.values()) {
                File file = mediaType.getFile(context, recording.getId(), shareMediaKey);
                if (!ContextUtils.deleteIfExists(file)) {
                    Logger.logWarning("Unable to delete %s file for recording. Share media may be stale. File path: %s", mediaType.displayName, file.getAbsolutePath());
                }
            }
        }
    }

    void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean forceRefresh) {
        // Safe to call at high rate: never blocks. When three captures are already pending the
        // frame is dropped.
        CaptureParams params = freeParams.poll();
        if (params == null) {
            Logger.logWarning("Failed to set parameters for frame capture, skipping frame");
            return;
        }
        params.set(view, config == null ? defaultConfig : config, forceRefresh);
        pendingParams.add(params);
        postToHandler(captureTask);
    }

    /**
     * Prepares and sets the current recording
     *
     * If a recording is already loaded and matches the specified config, it is reused unless it is finished.
     *
     * When switching away from a recording it is paused, and persisted to disk unless it is finished while
     * recording is disabled. Finished recordings matching the config are deleted from disk.
     */
    private StrategySettings prepareRecording(@Nullable RecordingConfig config) {
        // Switching away saves the old recording unless it is finished while disabled. A finished
        // recording that still matches is deleted and replaced, and a finished recording found on
        // disk is deleted rather than restored.
        StrategySettings recording = currentRecording;
        if (recording != null) {
            if (recording.matches(config)) {
                if (!recording.isFinished()) {
                    return recording;
                }
                Logger.debug("Pausing and deleting current finished recording");
                recording.pause();
                // If the recording is finished, delete it
                storage.delete(recording);
            } else {
                Logger.debug("Pausing current recording");
                recording.pause();
                // Save the recording so that it can be restored later
                if (!recording.isFinished() || enabled.get()) {
                    Logger.debug("Persisting the paused recording to disk");
                    storage.save(recording);
                }
            }
        }

        // A null config looks up the empty id.
        String recordingId = config != null ? config.getRecordingId() : "";
        // Try to load the previous recording
        recording = storage.loadById(recordingId);
        if (recording != null) {
            if (recording.isFinished()) {
                // If the recording is finished, delete it, and ignore it
                Logger.info("Deleting finished recording %s", recording);
                storage.delete(recording);
            } else {
                // Otherwise it should be set as current and returned
                Logger.info("Restored recording %s", recording);
                currentRecording = recording;
                return recording;
            }
        }

        // Create a new recording
        recording = defaultConfig.merge(config).createRecording(context);
        Logger.info("Loaded new recording %s", recording);
        currentRecording = recording;
        return recording;
    }

    /**
     * Force release of resources held by current recording
     */
    void releaseRecording() {
        // Saved after release, so the stored state is whatever release leaves behind. No-op when
        // there is no current recording.
        StrategySettings recording = currentRecording;
        if (recording != null) {
            recording.release();
            storage.save(recording);
            started.set(false);
        }
    }

    void releaseRecordingAsync() {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                releaseRecording();
            }
        });
    }

    public void pauseRecording() {
        StrategySettings recording = currentRecording;
        if (recording != null) {
            recording.pause();
            storage.save(recording);
            started.set(false);
        }
    }

    void pauseRecordingAsync() {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                pauseRecording();
            }
        });
    }

    /**
     * Runs on the handler, so it comes after start and capture work posted earlier. A null id
     * deletes the empty id.
     */
    public void deleteRecording(@Nullable String recordingId) {
        final String id = recordingId == null ? "" : recordingId;
        postToHandler(new Runnable() {
            @Override
            public void run() {

                StrategySettings recording = currentRecording;

                // If we delete the current recording, then set this to null
                if (recording != null && id.equals(recording.getId())) {
                    // Released before being dropped, so its resources are not left to a recording
                    // nobody references.
                    recording.release();
                    currentRecording = null;
                }
                storage.deleteById(id);
            }
        });
    }

    @Nullable
    PreviewData getPreviewData(@Nullable String recordingId, String destinationPackage) {
        String id = recordingId == null ? "" : recordingId;
        StrategySettings recording = getOrCreateRecording(new RecordingConfig().id(id));
        return buildPreviewData(recording, destinationPackage);
    }

    @Nullable
    PreviewData buildPreviewData(@NonNull StrategySettings recording, String destinationPackage) {
        // Returns null when the recording has no frames; the preview event is tracked only for a
        // non-empty preview.
        PreviewData previewData = PreviewData.create(context, recording);

        if (previewData.getNumberOfFrames() == 0) {
            previewData = null;
        } else {
            ShareResult previewEvent = new ShareResult("preview", session.getId());
            analytics.track(previewEvent);
        }

        return previewData;
    }

    /**
     * Created on first use, unless setFrameCapturer ran first, and then shared by every restored
     * recording.
     */
    static FrameCapturer getFrameCapturer() {
        if (frameCapturer == null) {
            frameCapturer = new ViewFrameCapturer(0.0);
        }
        return frameCapturer;
    }

    static void setFrameCapturer(@NonNull FrameCapturer capturer) {
        frameCapturer = capturer;
    }

    /**
     * A Handler runs posted runnables one at a time in posting order on its looper. All async
     * start, pause, release, capture and delete work therefore stays ordered.
     */
    void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }
}
