package co.garlador.garlador;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.stub.ApiServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in for each test, points the SDK at it, and clears the SDK's process-wide
 * state, so that every test starts the SDK as an app's first launch would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** {"secret":{"id":"example-app","secret":"example-secret"},"appIdentifier":"v1"}, deflated with the preset dictionary, base64. */
    static final String API_ID = "q1aCsEEsEF8ptSIxtyAnVReoXkkHLgkXhgrU6iihGAhUUWaoVAsA";

    protected ApiServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        setStatic(Garlador.class, "instance", null);
        setStatic(Garlador.class, "pendingDeepLink", null);
        setStatic(Garlador.class, "identityReset", false);
        setStatic(Container.class, "instance", null);
        SharingManager.resetShareInProgress();
        server = ApiServer.start(0);
        System.setProperty("garlador.api.url", server.url());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Garlador start(Garlador.OnEventsReceivedListener listener) {
        return Garlador.start(activity, API_ID, listener);
    }

    String deviceId() {
        return new DeviceId(activity).getDeviceId();
    }

    List<JsonObject> events(String type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject event : server.events()) {
            if (type.equals(event.get("type").getAsString())) {
                result.add(event);
            }
        }
        return result;
    }

    /** Posts to the stand-in as another device would. */
    String postAs(String deviceId, String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.url() + path).header("X-Device-Id", deviceId)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the API client has handled every request queued so far, failures included. */
    static void awaitApiQueue() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        Container.getInstance().getApiClient().post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    /** Moves the clock that the SDK's handlers run by. */
    static void advanceClock(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
