/*
 * Drives the example activity end to end under Robolectric. It points the SDK at a local API
 * server, opens the activity with a share link and scores five times while both the looper and the
 * real clock move on. Then it asks for a GIF preview, shares, and plays the chooser's result back
 * before printing what the app and the server received. The server is stopped in the finally block
 * even when a step throws.
 */
package co.garlador.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import co.garlador.garlador.GifImageView;
import co.garlador.garlador.ShareActivity;
import co.garlador.garlador.stub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the API stand-in and prints what came back:
 * {@code mvn -q test -Dtest=ExampleRun}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(0);
        // Set before the activity is built, so the property is already in place when onCreate
        // starts the SDK.
        System.setProperty("garlador.api.url", server.url());
        try {
            // The _m query parameter alone makes isGarladorUri accept the link, whatever its host.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share-links.example/v1/level/2?_m=frienduser01"));
            // setup() runs create, start and resume, so the link is handled and recording has
            // begun before the first score.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, link).setup().get();

            // Five moments of play, a fifth of a second apart; the SDK records the score view.
            for (int i = 1; i <= 5; i++) {
                activity.score(10, i * 10);
                idle(Duration.ofMillis(200));
            }
            GifImageView preview = activity.garlador.renderPreviewOfGif();
            idle(Duration.ofMillis(200));
            System.out.println("Recorded frames: " + activity.garlador.getNumberOfFrames("")
                    + ", preview frames: " + (preview == null ? 0 : preview.getNumberOfFrames()));

            activity.share();
            // Polls at most 100 times, 50 ms apart (about five seconds), until the server holds a
            // share and media and the activity has launched another activity; on timeout it goes
            // on regardless.
            for (int i = 0; i < 100 && (server.shares().isEmpty() || server.media().isEmpty()
                    || shadowOf(activity).peekNextStartedActivity() == null); i++) {
                idle(Duration.ofMillis(50));
            }

            // The user picks a target in the chooser that the SDK's ShareActivity opened, and shares.
            Intent shareActivityIntent = shadowOf(activity).getNextStartedActivity();
            ShareActivity chooser = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
            // Returns RESULT_OK for the activity the chooser launched, as if the picked target
            // finished sharing.
            shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, null);
            idle(Duration.ofMillis(200));

            System.out.println("The app received:");
            for (String line : activity.received) {
                System.out.println("  " + line);
            }
            System.out.println("The API received " + server.events().size() + " events, shares " + server.shares()
                    + ", media " + server.media().keySet());
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper's tasks due within the duration, sleeps that much real time so the
     * SDK's own threads progress, then runs what they posted back.
     */
    private static void idle(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Thread.sleep(duration.toMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
