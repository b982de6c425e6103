package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Settings of a recording, built by chaining. Settings left unset take their value from the
 * default config ({@link Garlador#setDefaultRecordingConfig(RecordingConfig)}) or else the
 * defaults given below.
 */
@Keep
public class RecordingConfig {

    // null means unset, so that merge can tell which settings to take.
    @Nullable private String recordingId;
    @Nullable private OverflowStrategy overflowStrategy;
    /** The strategy object: restored with its state by RecordingSerializer, or new in createRecording. */
    @Nullable private BaseOverflowStrategy strategy;
    @Nullable private Rect cropRect;
    @Nullable private Integer frameRate;
    @Nullable private Integer lastFrameDelay;
    @Nullable private Integer maxFrames;
    @Nullable private Integer playbackFrameRate;
    @Nullable private Double peakLocation;
    @Nullable private FrameOverlay lastFrameOverlay;

    /**
     * @param recordingId identifies the recording; the default is the empty string
     */
    @NonNull
    public RecordingConfig id(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * @param overflowStrategy what to do once maxFrames frames are recorded; the default is
     *                         {@link OverflowStrategy#LATEST}
     */
    @NonNull
    public RecordingConfig setOverflowStrategy(@Nullable OverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    @NonNull
    RecordingConfig setOverflowStrategy(@Nullable BaseOverflowStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * @param cropRect the part of the view to record, in view pixels; the default is the whole view
     */
    @NonNull
    public RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect == null ? null : new Rect(cropRect);
        return this;
    }

    /**
     * @param frameRate the most frames recorded per second, above 0; the default is 10
     */
    @NonNull
    public RecordingConfig frameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    /**
     * @param lastFrameDelay milliseconds the last frame is shown longer than the others; the
     *                       default is 0
     */
    @NonNull
    public RecordingConfig lastFrameDelay(int lastFrameDelay) {
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * @param maxFrames the most frames a recording keeps, above 0; the default is 100
     */
    @NonNull
    public RecordingConfig maxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * @param playbackFrameRate frames per second in previews and shared media, above 0; the
     *                          default is 10
     */
    @NonNull
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    /**
     * @param peakLocation for {@link OverflowStrategy#HIGHLIGHT}: where the peak lies in the kept
     *                     frames, from 0 (first) to 1 (last); the default is 0.5
     */
    @NonNull
    public RecordingConfig peakLocation(double peakLocation) {
        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * @param assetPath an image in the app's assets drawn over the last frame
     */
    @NonNull
    public RecordingConfig lastFrameOverlayAsset(@NonNull String assetPath) {
        return setLastFrameOverlay(FrameOverlay.fromFilePath(assetPath));
    }

    /**
     * @param resId a drawable resource drawn over the last frame
     */
    @NonNull
    public RecordingConfig lastFrameOverlay(@DrawableRes int resId) {
        return setLastFrameOverlay(FrameOverlay.fromDrawableResource(resId));
    }

    @NonNull
    RecordingConfig setLastFrameOverlay(@Nullable FrameOverlay lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    @NonNull
    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    /**
     * @return a new config with the settings of the given config, and this config's where the
     * given one leaves them unset; a copy of this config when other is null
     */
    @NonNull
    RecordingConfig merge(@Nullable RecordingConfig other) {
        RecordingConfig result = new RecordingConfig();
        RecordingConfig top = other == null ? this : other;
        result.recordingId = top.recordingId != null ? top.recordingId : recordingId;
        result.overflowStrategy = top.overflowStrategy != null ? top.overflowStrategy : overflowStrategy;
        result.cropRect = top.cropRect != null ? top.cropRect : cropRect;
        result.frameRate = top.frameRate != null ? top.frameRate : frameRate;
        result.lastFrameDelay = top.lastFrameDelay != null ? top.lastFrameDelay : lastFrameDelay;
        result.maxFrames = top.maxFrames != null ? top.maxFrames : maxFrames;
        result.playbackFrameRate = top.playbackFrameRate != null ? top.playbackFrameRate : playbackFrameRate;
        result.peakLocation = top.peakLocation != null ? top.peakLocation : peakLocation;
        result.lastFrameOverlay = top.lastFrameOverlay != null ? top.lastFrameOverlay : lastFrameOverlay;
        return result;
    }

    /**
     * @return a new recording with these settings and a new overflow strategy, with no frames yet
     */
    @NonNull
    StrategySettings createRecording(@NonNull Context context) {
        RecordingConfig config = merge(null);
        config.strategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new StrategySettings(config, true);
    }

    @NonNull OverflowStrategy getOverflowStrategy() { return overflowStrategy != null ? overflowStrategy : OverflowStrategy.LATEST; }
    @Nullable BaseOverflowStrategy getStrategy() { return strategy; }
    @Nullable Rect getCropRect() { return cropRect; }
    int getFrameRate() { return frameRate != null ? frameRate : 10; }
    int getLastFrameDelay() { return lastFrameDelay != null ? lastFrameDelay : 0; }
    int getMaxFrames() { return maxFrames != null ? maxFrames : 100; }
    int getPlaybackFrameRate() { return playbackFrameRate != null ? playbackFrameRate : 10; }
    double getPeakLocation() { return peakLocation != null ? peakLocation : 0.5; }
    @Nullable FrameOverlay getLastFrameOverlay() { return lastFrameOverlay; }
}
