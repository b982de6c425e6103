/*
 * A share-completed result carrying the current session id; create passes the target package,
 * context and channel to outcome.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The share target reported that the share went through.
 */
class CompletedShare extends ShareResult {
    private CompletedShare() {
        super("share-completed", currentSessionId());
    }

    @NonNull
    static CompletedShare create(@Nullable String targetPackage, @Nullable String context, @Nullable String channel) {
        return new CompletedShare().outcome(targetPackage, context, channel);
    }
}
