/*
 * Counts started activities so the listener hears onStart only when the count rises from zero and
 * onStop only when it falls back to zero, while each resume and pause is passed straight on.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Turns the activity callbacks into the app's: onStart when its first activity starts, onStop when
 * its last one stops, and onResume/onPause for each activity.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    interface Listener {
        void onStart();

        void onResume();

        void onPause();

        void onStop();
    }

    private final Listener listener;
    private int startedActivities;

    ActivityTracker(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count: the first start sees 0 and fires onStart, while
        // a second activity starting before the first stops sees 1 and fires nothing.
        if (startedActivities++ == 0) {
            listener.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from dropping below zero on a stop without a matching start,
        // so no stray onStop fires.
        if (startedActivities > 0 && --startedActivities == 0) {
            listener.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
