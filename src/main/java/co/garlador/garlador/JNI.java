package co.garlador.garlador;

import android.opengl.GLES20;
import android.support.annotation.NonNull;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The engine's side of OpenGL capture, in plain Java. The engine calls {@link #initRenderThread()}
 * and {@link #notifyRenderComplete()} on its render thread, where the GL context is current;
 * captures queued with {@link #runOnRenderThread(Runnable)} run there after the next frame.
 */
final class JNI {

    private static volatile Thread renderThread;
    private static final ConcurrentLinkedQueue<Runnable> renderTasks = new ConcurrentLinkedQueue<>();

    private JNI() {
    }

    /**
     * Remembers the calling thread as the render thread.
     */
    static void initRenderThread() {
        renderThread = Thread.currentThread();
        Logger.debug("Render thread is %s", renderThread.getName());
    }

    static boolean hasRenderThread() {
        return renderThread != null;
    }

    /**
     * Runs the tasks queued since the previous frame, while the rendered frame is still in the
     * back buffer.
     */
    static void notifyRenderComplete() {
        Runnable task;
        while ((task = renderTasks.poll()) != null) {
            task.run();
        }
    }

    static void runOnRenderThread(@NonNull Runnable task) {
        renderTasks.add(task);
    }

    /**
     * Must run on the render thread.
     *
     * @return width and height of the current GL viewport
     */
    static int[] getViewportSize() {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        return new int[] {viewport[2], viewport[3]};
    }
}
