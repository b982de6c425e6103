package co.garlador.garlador;

/**
 * An exception thrown by the app's code inside an SDK call, passed on to the caller.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super(cause);
    }
}
