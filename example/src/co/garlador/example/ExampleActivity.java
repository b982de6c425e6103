package co.garlador.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

import co.garlador.garlador.Event;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.ShareConfig;

/**
 * A host game's screen, doing the host's part and no more: it starts the SDK with its API id and
 * listeners, opens the link it was started with, records its score view while the score changes,
 * and shares the recording. What the SDK hands back is kept in {@link #received}.
 */
public class ExampleActivity extends Activity {
    final List<String> received = new CopyOnWriteArrayList<>();
    TextView scoreView;
    Garlador garlador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scoreView = new TextView(this);
        scoreView.setTextSize(48);
        scoreView.setText("Score 0");
        setContentView(scoreView);

        garlador = Garlador.start(this, apiId("example-app", "example-secret", "v1"), new Garlador.OnEventsReceivedListener() {
            @Override
            public void onEventsReceived(List<Event> events) {
                received.add("events: " + events);
            }
        });
        garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String userId) {
                received.add("user id: " + userId);
            }
        });
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override
            public void didCompleteShare() {
                received.add("share completed");
            }

            @Override
            public void didDismissShare() {
                received.add("share dismissed");
            }

            @Override
            public void didPossiblyCompleteShare() {
                received.add("share possibly completed");
            }
        });
        Garlador.handleDeepLink(getIntent().getData());
        garlador.startRecording(scoreView);
    }

    /** The game scores: the view shows the new score and the SDK hears of it. */
    void score(int points, int total) {
        scoreView.setText("Score " + total);
        garlador.registerScoreChange(points);
    }

    void share() {
        garlador.share(this, new ShareConfig().message("Beat my score!"));
    }

    /**
     * Builds an API id in the format the SDK reads: the app's settings as JSON, raw-deflated with
     * the SDK's preset dictionary, then base64.
     */
    static String apiId(String id, String secret, String appIdentifier) {
        String json = "{\"secret\":{\"id\":\"" + id + "\",\"secret\":\"" + secret + "\"},\"appIdentifier\":\"" + appIdentifier + "\"}";
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setDictionary("customDomainserverPublicKeyappIdentifiersecretid\":".getBytes(StandardCharsets.UTF_8));
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[1024];
        int length = deflater.deflate(buffer);
        deflater.end();
        return Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
    }
}
