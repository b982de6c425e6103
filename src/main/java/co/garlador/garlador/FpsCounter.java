package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Measures the approximate FPS every time tick() is called.
 */
class FpsCounter {

    int frameCount;
    float fps;
    private long lastFrameTime;
    private final int maxSamples;

    FpsCounter(int movingAverageWidth) {
        // One less than the width because the new frame length is averaged together with the
        // stored ones. With a width of 5, four past lengths plus the new delta are averaged.
        maxSamples = movingAverageWidth - 1;
    }

    int tick() {
        return tickAt(SystemClock.elapsedRealtime());
    }

    int tickAt(long currentTime) {
        // 0 means no tick has been seen yet.
        if (lastFrameTime <= 0) {
            // If this is the first tick, just save the time and return the old fps estimate.
            lastFrameTime = currentTime;
            return Math.round(fps);
        }

        float delta = currentTime - lastFrameTime;
        // Gaps of a second or more are treated as pauses: the time is reset and the estimate is
        // kept.
        if (delta > 999) {
            // Ignore frames longer than one second.
            lastFrameTime = currentTime;
            return Math.round(fps);
        }

        if (fps == 0) {
            // If there is no estimate yet, initialize the moving average to 1000/delta.
            fps = 1000f/delta;
        }

        // Update the moving average of the frame length.
        if (frameCount < maxSamples) {
            frameCount++;
        }
        // Example: fps 50 (20 ms frames), frameCount 4, delta 30. Total = 30 + 80 = 110, average =
        // 22, fps ≈ 45.45, so 45 is returned.
        float total = delta + 1000f/fps*frameCount;
        float average = total / (frameCount + 1);
        fps = 1000f/average;

        // Return the fps in whole frames/sec, and remember the time of the current frame
        // for averaging the next frame length.
        lastFrameTime = currentTime;
        return Math.round(fps);
    }
}
