package co.garlador.garlador;

import android.support.annotation.Nullable;

import java.util.Date;

/**
 * The SDK's time, corrected by the offset between the device's clock and the API server's, which is
 * measured from the Date header of API responses and kept across starts.
 */
final class Clock {
    private static volatile long localTimeOffset;

    private Clock() {
    }

    /**
     * @return the server-corrected time in milliseconds since the epoch
     */
    static long now() {
        return System.currentTimeMillis() + localTimeOffset;
    }

    static long getLocalTimeOffset() {
        return localTimeOffset;
    }

    static void setLocalTimeOffset(long offsetMs) {
        localTimeOffset = offsetMs;
    }

    /**
     * Takes the offset from a server's Date header; a response without one changes nothing.
     */
    static void measure(@Nullable Date serverDate) {
        if (serverDate != null) {
            localTimeOffset = serverDate.getTime() - System.currentTimeMillis();
        }
    }
}
