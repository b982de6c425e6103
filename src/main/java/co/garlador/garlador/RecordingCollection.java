package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper for a collection of recordings.
 */
class RecordingCollection {
    /**
     * Keeps the given map itself, not a copy, so later changes to it show through.
     */
    private final Map<String, RecordingEntry> recordings;

    /**
     * Constructor.
     * @param recordings The backing map.
     */
    RecordingCollection(Map<String, RecordingEntry> recordings) {
        this.recordings = recordings;
    }

    /**
     * @return A sorted list of the recordings in the backing map.
     */
    List<RecordingEntry> getSortedRecordings() {
        // Builds a new list in RecordingEntry's natural order; the backing map is left untouched.
        List<RecordingEntry> sortedRecordings = new ArrayList<>(recordings.values());
        Collections.sort(sortedRecordings);
        return sortedRecordings;
    }

    /**
     *
     * @param recordingId The ID of the recording to be retrieved.
     * @return The recording corresponding to the provided recording ID in the backing map.
     */
    @Nullable RecordingEntry get(String recordingId) {
        // Null when the id is not in the map.
        return recordings.get(recordingId);
    }

    /**
     * Creates a copy of the backing map, copying the recordings in it.
     * @return A copy of the provided backing map.
     */
    @NonNull
    Map<String, RecordingEntry> copy() {
        // Each entry goes through the RecordingEntry constructor, so the new map shares no entry
        // objects with this one.
        Map<String, RecordingEntry> recordingsCopy = new HashMap<>();
        Set<String> keys = recordings.keySet();
        for (String key : keys) {
            recordingsCopy.put(key, new RecordingEntry(recordings.get(key)));
        }
        return recordingsCopy;
    }

    /**
     * @return The current size of the backing map.
     */
    int size() { return recordings.size(); }
}
