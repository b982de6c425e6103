package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

/**
 * Keeps frames from the whole recording: each time the recording holds more than maxFrames
 * frames, every other kept frame is deleted, and from then on only every other frame is kept.
 * Frame files are named by frame number, so the kept ones are the multiples of the interval.
 */
class TimelapseOverflowStrategy extends BaseOverflowStrategy {

    /** Number of the next frame. */
    private int frameNumber;
    /** Only frames whose number is a multiple of the interval are kept. */
    private int interval = 1;
    /** Number of frame files in the directory. */
    private int frameCount;
    private int maxFrames;

    TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void applySettings(StrategySettings settings) {
        setSegments(FrameDirectory.create(ContextUtils.getBufferDirectory(context, settings.getBufferName())));
        maxFrames = settings.getMaxFrames();
        frameNumber = 0;
        interval = 1;
        frameCount = 0;
    }

    @Override
    void addFrame(Frame frame) {
        if (frameNumber % interval == 0) {
            getSegments().addFrame(frame, frameNumber);
            frameCount++;
            if (frameCount > maxFrames) {
                // Deletes the odd multiples of the interval, keeping the even ones.
                interval *= 2;
                frameCount -= ((FrameDirectory) getSegments()).deleteSampledFrames(frameNumber, interval);
                Logger.debug("Timelapse full, keeping every %d frames, %d left", interval, frameCount);
            }
        }
        frameNumber++;
    }

    @Override
    String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    JsonObject serializeData(JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("directory", getSegments().directory.getPath());
        result.addProperty("maxFrames", maxFrames);
        result.addProperty("frameNumber", frameNumber);
        result.addProperty("interval", interval);
        result.addProperty("frameCount", frameCount);
        return result;
    }

    @Override
    void loadData(JsonObject data) {
        setSegments(FrameDirectory.create(new File(data.get("directory").getAsString())));
        maxFrames = data.get("maxFrames").getAsInt();
        frameNumber = data.get("frameNumber").getAsInt();
        interval = data.get("interval").getAsInt();
        frameCount = data.get("frameCount").getAsInt();
    }

    @Override
    int getVersion() {
        // Changes with every frame, kept or not; a skipped frame only costs a re-encode.
        return frameNumber;
    }
}
