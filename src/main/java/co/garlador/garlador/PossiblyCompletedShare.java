package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A target was picked, but whether the share went through is unknown.
 */
class PossiblyCompletedShare extends ShareResult {
    private PossiblyCompletedShare() {
        super("share-possibly-completed", currentSessionId());
    }

    @NonNull
    static PossiblyCompletedShare create(@Nullable String targetPackage, @Nullable String context, @Nullable String channel) {
        return new PossiblyCompletedShare().outcome(targetPackage, context, channel);
    }
}
