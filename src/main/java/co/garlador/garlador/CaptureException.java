package co.garlador.garlador;

/**
 * Thrown by {@link FrameCapturer#prepareView} when the capture cannot be set up yet.
 */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
