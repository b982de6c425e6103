/*
 * A share-dismissed result under the current session id; create hands the target package, context
 * and channel to outcome.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The user closed the chooser without picking a target.
 */
class DismissedShare extends ShareResult {
    private DismissedShare() {
        super("share-dismissed", currentSessionId());
    }

    @NonNull
    static DismissedShare create(@Nullable String targetPackage, @Nullable String context, @Nullable String channel) {
        return new DismissedShare().outcome(targetPackage, context, channel);
    }
}
