package co.garlador.garlador;

import android.content.Intent;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static co.garlador.garlador.ShareTest.install;
import static co.garlador.garlador.ShareTest.nextShare;
import static co.garlador.garlador.ShareTest.startClean;
import static co.garlador.garlador.ShareTest.targets;
import static org.junit.Assert.assertEquals;

/**
 * The rules the sharing jobs rest on.
 */
public class ShareRulesTest extends SdkTestBase {
    @Test
    public void chatAppsGetTextOnlyUnlessTheShareAsksForMedia() throws Exception {
        install(activity, "com.facebook.orca", "image/*");
        install(activity, "com.Slack", "image/*");
        install(activity, "com.example.gallery", "image/*");
        Garlador garlador = startClean(this);
        garlador.setDefaultShareConfig(new ShareConfig().fallbackImage(android.R.drawable.ic_menu_camera));

        garlador.share(activity);
        assertEquals("text/plain image/png text/plain", types(targets(nextShare(activity)), "com.facebook.orca", "com.example.gallery", "com.Slack"));
        // The clock moves three seconds between shares because ShareTest expects a share started
        // within two seconds of one still in progress to be refused, which would leave nextShare
        // waiting.
        advanceClock(Duration.ofSeconds(3));
        garlador.share(activity, new ShareConfig().strategy(SharingStrategy.MEDIA));
        assertEquals("image/png image/png text/plain", types(targets(nextShare(activity)), "com.facebook.orca", "com.example.gallery", "com.Slack"));
        advanceClock(Duration.ofSeconds(3));
        // A third plain share shows that the MEDIA strategy applied to that one share only and did
        // not carry over.
        garlador.share(activity);
        assertEquals("text/plain image/png text/plain", types(targets(nextShare(activity)), "com.facebook.orca", "com.example.gallery", "com.Slack"));
    }

    /**
     * Joins the types in the order of the packages given, not the chooser's order, so the
     * assertion does not depend on how targets are sorted; a package with no target adds nothing
     * and one with two targets adds both.
     */
    private static String types(List<Intent> targets, String... packages) {
        StringBuilder types = new StringBuilder();
        for (String pkg : packages) {
            for (Intent target : targets) {
                if (target.getComponent().getPackageName().equals(pkg)) {
                    types.append(types.length() > 0 ? " " : "").append(target.getType());
                }
            }
        }
        return types.toString();
    }
}
