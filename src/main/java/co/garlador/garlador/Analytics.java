package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends analytics events to /events through the API client. It is the client's events listener:
 * events whose send failed come back here and go out again with the next flush.
 */
class Analytics implements ApiClient.EventsListener {
    private final ApiClient apiClient;
    private final List<ShareResult> pending = new ArrayList<>();

    Analytics(@NonNull ApiClient apiClient) {
        this.apiClient = apiClient;
        apiClient.setEventsListener(this);
    }

    /**
     * Queues the event and sends everything queued.
     */
    void track(@NonNull ShareResult event) {
        synchronized (pending) {
            pending.add(event);
        }
        flush();
    }

    /**
     * Sends the queued events, if any, in one request.
     */
    void flush() {
        List<ShareResult> events;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pending);
            pending.clear();
        }
        apiClient.sendEvents(events, true);
    }

    @Override
    public void onEventsFailed(List<ShareResult> results) {
        synchronized (pending) {
            pending.addAll(0, results);
        }
    }
}
