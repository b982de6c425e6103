/*
 * The Builder fixes three header values once. Each request passing through the OkHttp chain then
 * gets Basic credentials built from token and key, the device id, and a comma-separated list of
 * media types.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the app's credentials, the device id and the media types the SDK can upload to every API
 * request. The server tells devices apart by the device id.
 */
class AuthInterceptor implements Interceptor {
    private final String authorization;
    private final String deviceId;
    private final String mediaTypes;

    private AuthInterceptor(String authorization, String deviceId, String mediaTypes) {
        this.authorization = authorization;
        this.deviceId = deviceId;
        this.mediaTypes = mediaTypes;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any existing value of the same name instead of adding a second one.
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", authorization)
                .header("X-Device-Id", deviceId)
                .header("X-Media-Types", mediaTypes)
                .build());
    }

    static class Builder {
        private final String authToken;
        private final String key;
        /**
         * Stays empty unless deviceId() is called before build().
         */
        private String deviceId = "";
        private final StringBuilder mediaTypes = new StringBuilder();

        Builder(String authToken, String key) {
            this.authToken = authToken;
            this.key = key;
        }

        Builder deviceId(Object deviceId) {
            // String.valueOf accepts any object, so a null id is sent as the text "null".
            this.deviceId = String.valueOf(deviceId);
            return this;
        }

        Builder addMediaType(String mimeType) {
            // The separator goes only between entries: adding "image/gif" then "video/mp4" yields
            // "image/gif, video/mp4".
            if (mediaTypes.length() > 0) {
                mediaTypes.append(", ");
            }
            mediaTypes.append(mimeType);
            return this;
        }

        AuthInterceptor build() {
            return new AuthInterceptor(Credentials.basic(authToken, key), deviceId, mediaTypes.toString());
        }
    }
}
