/*
 * Produces an identifier tied to the device. The constructor concatenates the Android ID and build
 * serial, hashes them with SHA-256 and formats the result as a UUID string. regenerateId swaps in
 * a random UUID for this instance only; nothing is stored, so a new instance computes the hashed
 * value again.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Handles the generation of the device ID, derived from a hash of the Android ID and serial number.
 */
class DeviceId {
    private String deviceId;

    public DeviceId(Context context) {
        deviceId = computeHashedId(context);
    }

    /**
     * @return the generated ID.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Replace the current device ID with a newly generated, random ID.
     */
    public void regenerateId() {
        deviceId = UUID.randomUUID().toString();
    }

    /**
     * Returns null only if SHA-256 were unavailable; otherwise toUuidString cuts the 32-byte
     * digest down to a UUID.
     */
    private String computeHashedId(Context context) {
        String androidIdAndSerial = getAndroidIdAndSerial(context);

        String uuidString = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(androidIdAndSerial.getBytes());
            byte[] bytes = messageDigest.digest();

            uuidString = toUuidString(bytes);
        } catch(NoSuchAlgorithmException ex) {
            // Never thrown
        }

        return uuidString;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private String getAndroidIdAndSerial(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android ID or serial counts as an empty string, so the concatenation never
        // contains the text "null".
        androidId = androidId == null ? "" : androidId;

        String serial = Build.SERIAL == null ? "" : Build.SERIAL;

        return androidId + serial;
    }

    private String toUuidString(byte[] bytes) {
        // ByteBuffer reads big-endian: digest bytes 0–7 become the most significant half and bytes
        // 8–15 the least significant half, and the remaining 16 bytes are ignored. Input shorter
        // than 16 bytes would throw BufferUnderflowException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        UUID uuid = new UUID(byteBuffer.getLong(), byteBuffer.getLong());

        return uuid.toString();
    }

    @Override
    public String toString() {
        return getDeviceId();
    }
}
