package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * The current app session: an id that analytics events refer to, replaced when the app stops.
 */
class Session {
    @NonNull private final String packageName;
    @NonNull private volatile String id = UUID.randomUUID().toString();

    Session(@NonNull String packageName) {
        this.packageName = packageName;
    }

    @NonNull
    String getId() {
        return id;
    }

    void reset() {
        id = UUID.randomUUID().toString();
    }

    /**
     * @return the package of the host app
     */
    @NonNull
    String getPackageName() {
        return packageName;
    }
}
