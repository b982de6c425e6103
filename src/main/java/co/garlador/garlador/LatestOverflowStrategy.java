package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the newest frames: once the recording holds maxFrames frames, each new frame replaces the
 * oldest one.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {

    /** Indices of the kept frames, oldest first. */
    private RingBuffer<Integer> frames;
    /** Index of the next frame. */
    private int frameNumber;
    private int maxFrames;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void applySettings(StrategySettings settings) {
        setSegments(FrameDirectory.create(ContextUtils.getBufferDirectory(context, settings.getBufferName())));
        maxFrames = settings.getMaxFrames();
        frames = new RingBuffer<>(maxFrames);
        frameNumber = 0;
    }

    @Override
    void addFrame(Frame frame) {
        // The oldest file is deleted before the new one is written, so the directory never holds
        // more than maxFrames frames.
        if (frames.getSize() == maxFrames) {
            ContextUtils.deleteIfExists(getSegments().getFile(frames.removeFirst()));
        }
        getSegments().addFrame(frame, frameNumber);
        frames.add(frameNumber);
        frameNumber++;
    }

    @NonNull
    @Override
    List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (int index : frames) {
            files.add(getSegments().getFile(index));
        }
        return files;
    }

    @Override
    String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    JsonObject serializeData(JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("directory", getSegments().directory.getPath());
        result.addProperty("maxFrames", maxFrames);
        result.addProperty("frameNumber", frameNumber);
        result.add("frames", context.serialize(frames));
        return result;
    }

    @Override
    void loadData(JsonObject data) {
        setSegments(FrameDirectory.create(new File(data.get("directory").getAsString())));
        maxFrames = data.get("maxFrames").getAsInt();
        frameNumber = data.get("frameNumber").getAsInt();
        frames = new RingBuffer<>(maxFrames);
        for (JsonElement index : data.getAsJsonArray("frames")) {
            frames.add(index.getAsInt());
        }
    }

    @Override
    int getVersion() {
        // Every frame changes the kept frames.
        return frameNumber;
    }
}
