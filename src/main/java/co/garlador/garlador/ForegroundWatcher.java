package co.garlador.garlador;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Runs the retry work when the app comes back to the foreground, and after a backoff when the API
 * client asks for one: the callback, then a flush of the analytics events that failed to send.
 */
class ForegroundWatcher implements ActivityTracker.Listener {
    interface Callback {
        void onForeground();
    }

    private final Context context;
    private final Callback callback;
    private final Handler handler = ContextUtils.createHandler("ForegroundWatcher");
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            try {
                callback.onForeground();
                Container.getInstance().getAnalytics().flush();
            } catch (RuntimeException e) {
                Logger.logError(e);
            }
        }
    };

    ForegroundWatcher(@NonNull Context context, @NonNull Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Starts watching; the app is in the foreground now, so the first retry comes when it returns.
     */
    void start() {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker(this));
    }

    void scheduleRetry() {
        scheduleRetry(300000);
    }

    /**
     * Runs the retry work after delayMs, replacing a retry scheduled earlier.
     */
    void scheduleRetry(long delayMs) {
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, delayMs);
    }

    @Override
    public void onStart() {
        handler.post(retryTask);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
