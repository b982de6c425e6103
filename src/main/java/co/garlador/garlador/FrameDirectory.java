package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class FrameDirectory extends RecordedSegments {

	public FrameDirectory(File directory) {
		super(directory);
	}

	public static FrameDirectory create(File directory) {
		return new FrameDirectory(directory);
	}

	/**
	 * Returns the list of the files in sorted order (increasing frame order).
	 */
	@Override
	List<File> getFrames() {
		// listFiles returns null for a missing or unreadable directory, which gives an empty list
		// here.
		File[] files = directory.listFiles();

		List<File> result;
		if (files == null) {
			Logger.logWarning("Could not get frames from invalid directory: %s", directory.toString());
			result = new ArrayList<>();
		} else {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File file2) {
					// Frame files must be named with plain integers; any other name makes parseInt
					// throw inside the sort.
					return parseFrameNumber(file) - parseFrameNumber(file2);
				}

				private int parseFrameNumber(File file) {
					return Integer.parseInt(file.getName());
				}
			});
			// Arrays.asList gives a fixed-size list backed by the sorted array.
			result = Arrays.asList(files);
		}

		return result;
	}

	/**
	 * Deletes one frame out of every "sampleFrequency" frames, starting at
	 * sampleFrequency / 2 and going up to the last frame.
	 *
	 * @param lastFrame       index of the last frame
	 * @param sampleFrequency how frequent to sample
	 * @return number of deleted frames.
	 */
	public int deleteSampledFrames(int lastFrame, int sampleFrequency) {
		int deleted = 0;
		// sampleFrequency must be positive; 0 fails at this modulo. For example, lastFrame 10 with
		// frequency 4 deletes 2, 6 and 10. lastFrame 8 deletes only 2 and 6.
		if (lastFrame % sampleFrequency == 0) {
			// Keep the last frame when it is a multiple of the sample frequency
			lastFrame--;
		}

		// Start halfway into the first interval, so the first frame is kept
		for (int i = sampleFrequency / 2; i <= lastFrame; i += sampleFrequency) {
			File fileToRemove = new File(directory, String.format(Locale.ENGLISH, "%d", i));
			// Files that are already missing or cannot be deleted are not counted.
			if (fileToRemove.delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
