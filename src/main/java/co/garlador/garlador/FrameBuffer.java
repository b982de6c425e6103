package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FrameBuffer extends RecordedSegments {
    /**
     * -1 marks a range as unset.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    private int overrideStart = -1;
    private int overrideEnd = -1;

    public FrameBuffer(File dir) {
        super(dir);
    }

    public static FrameBuffer create(File dir) {
        return new FrameBuffer(dir);
    }

    /**
     * Set the range of frames to use for the recording.
     *
     * @param start file index start
     * @param end   file index end
     */
    public void setRange(int start, int end) {
        startIndex = start;
        endIndex = end;
    }

    /**
     * Set a range to be used when the normal range has not been set.
     *
     * @param start file index start
     * @param end   file index end
     */
    public void setOverrideRange(int start, int end) {
        overrideStart = start;
        overrideEnd = end;
    }

    @Override
    public List<File> getFiles() {
        int start = startIndex;
        int end = endIndex;

        // The override is used only while both normal indices are still -1. Example: setRange(2,
        // 4) yields files "2", "3" and "4"; end below start yields an empty list.
        if (isOverrideActive()) {
            start = overrideStart;
            end = overrideEnd;
        }

        // One file per index in the range, named by the index; a range still unset (-1) has none
        List<File> files = new ArrayList<>();
        for (int i = start; start != -1 && i <= end; i++) {
            files.add(new File(directory, Integer.toString(i)));
        }

        return files;
    }

    private boolean isOverrideActive() {
        return endIndex == -1 && startIndex == -1;
    }

    public void deleteFile(int index) {
        String fileName = Integer.toString(index);
        File file = new File(directory, fileName);
        // The delete result is ignored; a missing file is not an error.
        file.delete();
    }
}
