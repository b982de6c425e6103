/*
 * Keeps a replay's frames on disk while tracking the highest-scoring run of consecutive frames, so
 * that only that highlight and the current window of up to maxFrames frames are kept. Score deltas
 * build up between frames and are attached to the next frame in addFrame. addFrame also slides the
 * window and deletes frames that have left both ranges. Once intensity has stayed below its peak
 * for framesAfterPeak frames, the window may become the new highlight. getFiles passes both ranges
 * to the FrameBuffer. applySettings or loadData must run before the other calls, since they create
 * all the state.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Highlight the most exciting part of the replay according to the score changes.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {

	/**
	 * An inclusive range of frame indices with the summed score of its frames.
	 */
	private static class ScoredRange {
		public ScoredRange(int start, int end, int score) {
			this.start = start;
			this.end = end;
			this.score = score;
		}

		private int start;
		private int end;
		private int score;
	}

	/** The frame scores within the current window, in FIFO order. */
	private LinkedList<Integer> frameScores;

	/** The current best highlight. */
	private ScoredRange curHighlight;

	/** The current observation window. */
	private ScoredRange curWindow;
	/**
	 * Holds the score deltas registered since the last frame; addFrame takes and zeroes it
	 * atomically, so a concurrent delta is counted in one frame only.
	 */
	private AtomicInteger frameScore;
	private int frameNumber;
	/**
	 * Holds the peak decayed score so far; boringFrameNumber counts the frames added since that
	 * peak was last met or beaten.
	 */
	private double maxIntensity;
	private int boringFrameNumber;
	private int framesAfterPeak;

	private int maxFrames;
	transient File bufferDirectory;
	transient File garladorDirectory;

	protected HighlightOverflowStrategy(Context context) {
		super(context);
		this.garladorDirectory = ContextUtils.getGarladorDirectory(context);
	}

	/**
	 * Resets all tracking state; the highlight starts at -1..-1 with score 0, so any window with a
	 * positive score beats it.
	 */
	@Override
	public void applySettings(StrategySettings config) {
		bufferDirectory = ContextUtils.getBufferDirectory(context, config.getBufferName());
		setSegments(new FrameBuffer(bufferDirectory));
		maxFrames = config.getMaxFrames();
		computeFramesAfterPeak(config);
		curHighlight = new ScoredRange(-1, -1, 0);
		curWindow = new ScoredRange(0, 0, 0);
		frameScore = new AtomicInteger(0);
		frameScores = new LinkedList<>();
		maxIntensity = 0;
		boringFrameNumber = 0;
		frameNumber = 0;
	}

	/**
	 * Turns the peak location, a fraction of the window, into the number of frames that must
	 * follow a peak before the window is judged. For example, maxFrames 100 and location 0.75 give
	 * count 75 and framesAfterPeak 25. Clamping count to 1..maxFrames keeps the result in
	 * 0..maxFrames-1.
	 */
	private void computeFramesAfterPeak(StrategySettings config) {
		int count = (int) Math.ceil(config.getPeakLocation() * maxFrames);
		if (count > maxFrames) {
			count = maxFrames;
		} else if (count <= 0) {
			count = 1;
		}

		framesAfterPeak = maxFrames - count;
	}

	@Override
	public String getName() {
		return OverflowStrategy.HIGHLIGHT.toString();
	}

	@Override
	public JsonObject serializeData(JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.addProperty("bufferDirectory", bufferDirectory.getPath());
		result.addProperty("garladorDirectory", garladorDirectory.getPath());
		result.addProperty("maxFrames", maxFrames);
		result.addProperty("framesAfterPeak", framesAfterPeak);
		result.addProperty("curHighlightStart",curHighlight.start);
		result.addProperty("curHighlightEnd", curHighlight.end);
		result.addProperty("curHighlightScore", curHighlight.score);
		result.addProperty("curWindowStart", curWindow.start);
		result.addProperty("curWindowEnd", curWindow.end);
		result.addProperty("curWindowScore", curWindow.score);
		result.addProperty("frameScore", frameScore);
		result.add("frameScores", context.serialize(frameScores));
		result.addProperty("maxIntensity", maxIntensity);
		result.addProperty("frameNumber", frameNumber);
		result.addProperty("boringFrameNumber", boringFrameNumber);
		return result;
	}

	/**
	 * Rebuilds the state written by serializeData, and every key read here must be present.
	 */
	@Override
	public void loadData(JsonObject data) {
		garladorDirectory = new File(data.get("garladorDirectory").getAsString());
		bufferDirectory = new File(data.get("bufferDirectory").getAsString());

		setSegments(FrameBuffer.create(bufferDirectory));
		maxFrames = data.get("maxFrames").getAsInt();
		framesAfterPeak = data.get("framesAfterPeak").getAsInt();
		curHighlight = new ScoredRange(
				data.get("curHighlightStart").getAsInt(),
				data.get("curHighlightEnd").getAsInt(),
				data.get("curHighlightScore").getAsInt()
		);
		curWindow = new ScoredRange(
				data.get("curWindowStart").getAsInt(),
				data.get("curWindowEnd").getAsInt(),
				data.get("curWindowScore").getAsInt()
		);
		frameNumber = data.get("frameNumber").getAsInt();
		maxIntensity = data.get("maxIntensity").getAsDouble();
		boringFrameNumber = data.get("boringFrameNumber").getAsInt();
		frameScore = new AtomicInteger(data.get("frameScore").getAsInt());
		frameScores = new LinkedList<>();
		JsonElement frameScoreElement = data.get("frameScores");
		if (frameScoreElement instanceof JsonArray) {
			for (JsonElement value: frameScoreElement.getAsJsonArray()) {
				frameScores.add(value.getAsInt());
			}
		} else {
			// The scores may also be stored as a single string.
			String text = frameScoreElement.getAsString();
			// A string such as "[3, 0, 5]" splits on brackets, commas and spaces into 3, 0 and 5.
			StringTokenizer scoreTokens = new StringTokenizer(text, "[, ]");
			while (scoreTokens.hasMoreTokens()) {
				frameScores.add(Integer.valueOf(scoreTokens.nextToken()));
			}
		}
	}

	@Override
	@NonNull
	public List<File> getFiles() {
		List<File> files;
		// With no frames there is nothing to return; otherwise the window first gets a chance to
		// replace the highlight, so the files reflect the latest scores.
		if (frameNumber == 0) {
			files = new ArrayList<>();
		} else {
			maybeUpdateHighlight();

			FrameBuffer buffer = (FrameBuffer) getSegments();
			buffer.setRange(curHighlight.start, curHighlight.end);
			buffer.setOverrideRange(curWindow.start, curWindow.end);
			files = buffer.getFiles();
		}
		return files;
	}

	/**
	 * The frame count serves as the version, changing with every added frame.
	 */
	@Override
	public int getVersion() {
		return frameNumber;
	}

	@Override
	public void addFrame(Frame frame) {
		// The order matters: the intensity below is computed over the window after this frame's
		// score is added and the oldest score is dropped.
		recordFrameScore(frame);
		slideWindow();
		updateBoringFrames();

		// This fires only on the frame where the run of below-peak frames reaches framesAfterPeak,
		// which leaves the peak about count frames into the window.
		if (boringFrameNumber == framesAfterPeak) {
			maybeUpdateHighlight();
		}
		frameNumber++;
	}

	private void slideWindow() {
		// curWindow.end was just set to frameNumber, so this is the frame leaving a maxFrames-wide
		// window; for example, maxFrames 10 at frame 12 gives frame 2.
		int obsoleteFrame = curWindow.end - maxFrames;

		if (isOutsideHighlight(obsoleteFrame)) {
			((FrameBuffer) getSegments()).deleteFile(obsoleteFrame);
		}

		// The oldest score leaves only once the window is full, which keeps frameScores at
		// maxFrames entries.
		if (frameNumber >= maxFrames) {
			Integer removedScore = frameScores.remove(0);
			curWindow.start = obsoleteFrame + 1;
			curWindow.score -= removedScore;
		}
	}

	/**
	 * The frame number is negative during the first maxFrames frames, and frames still inside the
	 * highlight are kept.
	 */
	private boolean isOutsideHighlight(int obsoleteFrame) {
		return obsoleteFrame >= 0 && (obsoleteFrame < curHighlight.start ||
				obsoleteFrame > curHighlight.end);
	}

	private void recordFrameScore(Frame frame) {
		int thisFrameScore = frameScore.getAndSet(0);
		frameScores.add(thisFrameScore);
		curWindow.end = frameNumber;
		curWindow.score = curWindow.score + thisFrameScore;
		getSegments().addFrame(frame, frameNumber);
	}

	private void updateBoringFrames() {
		double decayedScore = computeDecayedScore();
		if (decayedScore >= maxIntensity) {
			maxIntensity = decayedScore;
			boringFrameNumber = 0;
		} else {
			boringFrameNumber++;
		}
	}

	/**
	 * Older scores fade by powers of 0.9 while the newest counts in full; for example, scores [2,
	 * 0, 5] give 2*0.9^3 + 0*0.9^2 + 5 = 6.458.
	 */
	private double computeDecayedScore() {
		double decayedScore = 0;

		for (int i = 0; i < frameScores.size() - 1; i++) {
			// Ensure that the final frame score isn't decayed.
			decayedScore += frameScores.get(i) * Math.pow(0.9, frameScores.size() - i);
		}

		decayedScore += frameScores.get(frameScores.size() - 1);
		return decayedScore;
	}

	private void maybeUpdateHighlight() {
		// A tie replaces the highlight only when the window lies wholly after it, which favours
		// the later of two equally scored moments.
		if (curWindow.score > curHighlight.score ||
				(curWindow.score == curHighlight.score && curWindow.start > curHighlight.end)
		) {
			// 1. Delete current highlight that is not part of the new window.
			deleteExistingHighlight();
			// 2. Copy everything from curWindow to curHighlight.
			copyWindowToHighlight();
		}
	}

	private void deleteExistingHighlight() {
		// Frames from curWindow.start on are kept because the new highlight reuses them; for
		// example, highlight 5..14 and window 10..19 delete frames 5 to 9.
		int lastRemovedFrame = Math.min(curHighlight.end, curWindow.start - 1);
		Logger.debug("Deleting existing highlight from %d to %d", curHighlight.start, lastRemovedFrame);
		for (int frame = curHighlight.start; frame <= lastRemovedFrame; ++frame) {
			((FrameBuffer)getSegments()).deleteFile(frame);
		}
	}

	private void copyWindowToHighlight() {
		Logger.debug("Setting highlight from %d to %d with score %d",
				curWindow.start, curWindow.end, curWindow.score);
		curHighlight.end = curWindow.end;
		curHighlight.start = curWindow.start;
		curHighlight.score = curWindow.score;
	}

	@Override
	public void registerScoreChange(int delta) {
		// Deltas are summed atomically and attached to the next frame added.
		frameScore.getAndAdd(delta);
	}
}
