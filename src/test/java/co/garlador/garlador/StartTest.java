/*
 * Checks the SDK's start, link handling, notifications, debug data and retries against the local
 * API server. Each test starts Garlador with a listener that collects delivered events in
 * received, then waits for requests the server stored or events reaching the listener. The cases
 * cover the singleton instance, a malformed API id, links given before start, after start and
 * through ReferralReceiver, the opened-link notification to a sharer, throttled debug data, a
 * reset identity and the retry of failed /events calls.
 */
package co.garlador.garlador;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the SDK's start, deep links, notifications, debug data and retries, against the API
 * stand-in.
 */
public class StartTest extends SdkTestBase {
    /**
     * Filled by the SDK's callback and polled by await, hence a list that tolerates adds during
     * iteration.
     */
    private final List<Event> received = new CopyOnWriteArrayList<>();
    private final Garlador.OnEventsReceivedListener listener = new Garlador.OnEventsReceivedListener() {
        @Override
        public void onEventsReceived(List<Event> events) {
            received.addAll(events);
        }
    };

    @Test
    public void startSendsTheSessionAndDeliversTheUserId() throws Exception {
        assertNull(Garlador.getInstance());
        Garlador garlador = start(listener);
        assertSame(garlador, Garlador.getInstance());

        await("session start", () -> events("session-start").size() == 1);
        final AtomicReference<String> userId = new AtomicReference<>();
        garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String id) {
                userId.set(id);
            }
        });
        await("user id", () -> userId.get() != null);
        assertEquals(server.userCode(deviceId()), userId.get());
    }

    @Test
    public void malformedApiIdGivesNull() {
        assertNull(Garlador.start(activity, "not an api id"));
        assertNull(Garlador.getInstance());
    }

    @Test
    public void deepLinkBeforeStartIsReplayed() throws Exception {
        // A link given before start returns false but is kept, and start later delivers it.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://share-links.example/v1/level/3?x=1&_m=abcdefgh12ab")));
        start(listener);

        await("link event", () -> received.size() == 1);
        Event event = received.get(0);
        assertEquals(EventType.LINK_CLICKED, event.type);
        // The reported url drops the first path segment of the https link and the _m parameter.
        assertEquals("/level/3?x=1", event.getUrl());
        // _m "abcdefgh12ab" splits into the 8-character user id "abcdefgh" and the share id
        // "12ab".
        assertEquals("abcdefgh", event.getReferralCode().getUserId());
        assertEquals("12ab", event.getReferralCode().getShareId());
        // The replayed link brings a second session start after the ordinary one.
        await("link session start", () -> events("session-start").size() == 2);
    }

    @Test
    public void onlyTheSdksLinksAreHandled() {
        start(listener);
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/level/3")));
        assertFalse(Garlador.handleDeepLink(null));
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://share-links.example/v1/level/3")));
        // A custom scheme counts as the SDK's link when it carries _m; the https host counts
        // without it.
        assertTrue(Garlador.handleDeepLink(Uri.parse("game://open?_m=abcdefgh")));
    }

    @Test
    public void referrerIsHandledAsADeepLink() throws Exception {
        start(listener);
        new ReferralReceiver().onReceive(activity, new Intent().putExtra("referrer", "https://share-links.example/v1/shop?_m=abcdefgh"));

        await("link event", () -> received.size() == 1);
        assertEquals("/shop", received.get(0).getUrl());
    }

    @Test
    public void theSharerHearsThatItsLinkWasOpened() throws Exception {
        start(listener);
        await("user code", () -> server.userCode(deviceId()) != null);
        // The sharer's own user code plus the suffix "ab12" forms a share id the server can trace
        // back to this device.
        String link = "https://share-links.example/v1/level/3?_m=" + server.userCode(deviceId()) + "ab12";

        // The friend is a different device, so the server queues sent_share_opened for the sharer
        // and answers the friend with received_share_opened.
        String answer = postAs("friend", "/events", "{\"data\":[{\"type\":\"session-start\",\"payload\":{\"url\":\"" + link + "\"}}]}");
        assertTrue(answer.contains("received_share_opened"));

        // The sharer's next request to /events brings the notification.
        controller.pause().stop();
        await("notification", () -> received.size() == 1);
        assertEquals(EventType.SENT_SHARE_OPENED, received.get(0).type);
        // The receiver is the friend, so its user code is the one the server gave the "friend"
        // device.
        assertEquals(server.userCode("friend"), received.get(0).getReceiverUserId());
        assertEquals("/level/3", received.get(0).getUrl());
    }

    @Test
    public void debugDataIsSubmittedAtMostEvery30Seconds() throws Exception {
        start(listener);
        Garlador.setDebug(true);
        Garlador.submitDebugData("first");
        await("issue", () -> server.issues().size() == 1);
        Garlador.submitDebugData("second");
        // The clock is not moved, so the second submission falls inside 30 seconds of the first;
        // waiting for the session start gives it time to have been sent.
        await("event after the drop", () -> events("session-start").size() == 1);

        assertEquals(1, server.issues().size());
        JsonObject issue = server.issues().get(0);
        assertEquals("first", issue.get("message").getAsString());
        assertTrue(issue.getAsJsonArray("log").size() > 0);
    }

    @Test
    public void resetIdentitySendsARandomDeviceId() throws Exception {
        // Resetting before start means the first session start already uses a new device id.
        Garlador.resetIdentity();
        start(listener);

        await("session start", () -> events("session-start").size() == 1);
        // The session start came from a device other than the one the hashed id names.
        assertNull(server.userCode(deviceId()));
    }

    @Test
    public void failedEventsAreSentAgainAfterTheBackoff() throws Exception {
        server.failNext("/events", 1);
        start(listener);
        await("failed send", () -> server.failuresLeft("/events") == 0);
        // The sleeps give background work real time before and after the clock moves, so a resend
        // that was due after 11 s would have shown up.
        Thread.sleep(200);
        advanceClock(Duration.ofSeconds(11));
        Thread.sleep(500);
        assertEquals(0, events("session-start").size());

        // Five more minutes is past the backoff, so the failed session start is sent again.
        advanceClock(Duration.ofMinutes(5));
        await("retried session start", () -> events("session-start").size() == 1);
    }
}
