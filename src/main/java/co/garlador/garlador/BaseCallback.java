package co.garlador.garlador;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the callbacks an app hands to the SDK.
 */
public interface BaseCallback {
    /**
     * Where the app registered its latest callback, logged by ContextUtils.runCallback when a
     * callback throws.
     */
    AtomicReference<String> CALL_SITE = new AtomicReference<>();
}
