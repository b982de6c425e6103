/*
 * Turns app-wide lifecycle callbacks into session analytics and recording control. A start tracks
 * a session-start event at most once per session, pause and stop each queue a recording pause, and
 * stop also ends the session. sessionStarted links the two, so the next start after a stop begins
 * a new session.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class LifecycleListener implements ActivityTracker.Listener {
    private final RecordingManager recordingManager;
    private final Analytics analytics;
    private final SharedPreferences preferences;
    private final Session session;
    private boolean sessionStarted;

    LifecycleListener(@NonNull Context context) {
        Container container = Container.from(context);
        analytics = container.getAnalytics();
        recordingManager = container.getRecordingManager();
        session = container.getSession();
        preferences = container.getPreferences();
    }

    @Override
    public void onStart() {
        startSession(null,false);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        recordingManager.pauseRecordingAsync();
    }

    @Override
    public void onStop() {
        // The end event reads session.getId() and is flushed before session.reset() runs. Clearing
        // sessionStarted lets the next onStart track a fresh start.
        ShareResult dataEvent = new ShareResult("session-end", session.getId());
        analytics.track(dataEvent);
        analytics.flush();
        session.reset();
        sessionStarted = false;
        recordingManager.pauseRecordingAsync();
        preferences.edit().putLong("garlador-local-time-offset", Clock.getLocalTimeOffset()).apply();
    }

    void startSession(@Nullable Uri referralLink, boolean previewModeEnabled) {
        // previewModeEnabled forces a session-start event even mid-session. onStart passes false
        // and no link, so repeated starts within one session track nothing.
        if (previewModeEnabled || !sessionStarted) {
            ShareResult event = ShareResult.sessionStart(session.getId(), referralLink);
            analytics.track(event);
        }
        sessionStarted = true;
    }
}
