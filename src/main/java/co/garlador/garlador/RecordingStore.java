/*
 * Persists recordings as JSON state files, one per recording id, at paths supplied by
 * ContextUtils. save serializes while holding the recording's monitor and writes to disk outside
 * it. loadById reads the file back with the shared Gson codec and attaches the frame capturer from
 * RecordingManager. deleteById removes the recording's directory, and save and load failures are
 * logged rather than thrown.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class RecordingStore {

    private final Context context;
    private final Gson serializer;

    public RecordingStore(Context context) {
        this.context = context.getApplicationContext();
        serializer = Container.getInstance().getJsonCodec();
    }

    public void save(StrategySettings recording) {
        String stateStr;
        // Frames may be arriving on the capture thread; the recording guards its state with its lock.
        synchronized (recording) {
            stateStr = serializer.toJson(recording);
        }
        // An IOException while writing is only logged, so callers get no signal that the state was
        // not saved.
        File stateFile = ContextUtils.getRecordingStateFile(context, recording.getId());
        try (FileWriter writer = new FileWriter(stateFile)) {
            writer.write(stateStr);
            writer.flush();
        } catch (IOException e) {
            Logger.info("Failed to save state of recording '%s' to disk: %s", recording.getId(), Logger.describe(e));
        }
    }

    /**
     * Load a recording
     *
     * @return the loaded recording or null
     */
    @Nullable
    public StrategySettings loadById(String id) {
        File stateFile = ContextUtils.getRecordingStateFile(context, id);
        return loadFromFile(stateFile);
    }

    @Nullable
    public StrategySettings loadFromFile(File stateFile) {
        StrategySettings recording = null;
        FileReader reader = null;
        try {
            // A missing file is not an error; the method returns null, which RecordingManager
            // treats as no saved recording.
            if (stateFile.exists()) {
                reader = new FileReader(stateFile);
                JsonReader jsonReader = serializer.newJsonReader(reader);
                recording = serializer.fromJson(jsonReader, StrategySettings.class);
                // Every loaded recording gets the shared capturer, which getFrameCapturer creates
                // on first use. A file holding JSON null makes fromJson return null; the
                // NullPointerException here is caught below, so the result is null.
                recording.setFrameCapturer(RecordingManager.getFrameCapturer());
                reader.close();
                jsonReader.close();
            }
        } catch (Exception e) {
            // Any failure, from IO to malformed JSON, is logged and turned into null, and the file
            // itself is left in place.
            Logger.info("Got exception when deserializing recording, ignoring: %s", e.toString());
            recording = null;
        } finally {
            ContextUtils.closeQuietly(reader);
        }
        return recording;
    }

    public boolean delete(StrategySettings recording) {
        return deleteById(recording.getId());
    }

    public boolean deleteById(@NonNull String id) {
        File recordingDir = ContextUtils.getRecordingDir(context, id);
        return ContextUtils.deleteDirectory(recordingDir);
    }

}
