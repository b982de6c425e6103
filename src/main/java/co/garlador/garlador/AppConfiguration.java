/*
 * Turns an encoded configuration string into an object. The string is Base64-decoded, inflated as
 * a raw deflate stream with a preset dictionary, read as UTF-8 JSON and mapped by Gson onto the
 * fields below. The getters then return the nested credential pair and the app identifier.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfiguration {
    /**
     * Filled by Gson from the "secret" object, which holds "id" and "secret".
     */
    private class Credentials {
        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(value = "id")
        private String id;

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(value = "secret")
        private String secret;
    }

    @SuppressWarnings("UnusedDeclaration")
    @SerializedName(value = "secret")
    private Credentials credentials;

    @SuppressWarnings("UnusedDeclaration")
    @SerializedName(value = "appIdentifier")
    private String appIdentifier;

    /**
     * Preset dictionary used for inflating the encoded app configuration.
     */
    private static final byte[] inflaterDictionary = "customDomainserverPublicKeyappIdentifiersecretid\":".getBytes();

    /**
     * Instances come only from fromEncodedString; Gson builds them by reflection, which can use
     * this private constructor.
     */
    private AppConfiguration() {

    }

    @NonNull
    public static AppConfiguration fromEncodedString(String value) {
        // Decode the base64
        byte[] decoded = Base64.decode(value, Base64.NO_WRAP);

        // Setup the inflater
        Inflater inflater = new Inflater(true);
        // A raw (nowrap) stream has no header that asks for a dictionary, so it must be set before
        // any input; data that refers back into the dictionary would otherwise fail to inflate.
        inflater.setDictionary(inflaterDictionary);

        // Decompress
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InflaterOutputStream inflaterStream = new InflaterOutputStream(outputStream, inflater);

        try {
            inflaterStream.write(decoded);
            // write has already pushed the inflated bytes into outputStream, so it holds the whole
            // JSON text here.
            String unPacked = new String(outputStream.toByteArray(), "UTF-8");
            Gson serializer = new Gson();
            AppConfiguration config = serializer.fromJson(unPacked, AppConfiguration.class);
            // Gson returns null rather than throwing for empty input, so an empty payload ends
            // here as an invalid configuration; malformed JSON instead surfaces as Gson's own
            // unchecked exception.
            if (config == null) {
                throw new RuntimeException("Invalid app configuration");
            }
            return config;
        } catch (IOException ex) {
            throw new RuntimeException("Invalid app configuration");
        }
    }

    @NonNull
    public String getId() {
        return credentials.id;
    }

    @NonNull
    public String getSecret() {
        return credentials.secret;
    }

    @NonNull
    public String getAppIdentifier() {
        return appIdentifier;
    }
}
