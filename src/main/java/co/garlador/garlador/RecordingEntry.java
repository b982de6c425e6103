package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An entry of a {@link RecordingCollection}: a recording's id and creation time. Entries sort
 * newest first.
 */
class RecordingEntry implements Comparable<RecordingEntry> {
    @NonNull final String recordingId;
    final long dateCreated;

    RecordingEntry(@NonNull String recordingId, long dateCreated) {
        this.recordingId = recordingId;
        this.dateCreated = dateCreated;
    }

    RecordingEntry(@NonNull RecordingEntry other) {
        this(other.recordingId, other.dateCreated);
    }

    @Override
    public int compareTo(@NonNull RecordingEntry other) {
        return Long.compare(other.dateCreated, dateCreated);
    }
}
