package co.garlador.garlador;

/**
 * Width and height in pixels of a captured frame.
 */
class FrameSize {
    final int width;
    final int height;

    FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
