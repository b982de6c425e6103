/*
 * Receives the broadcast sent after the user picks a target in a share chooser. It passes the
 * chosen component's package and class names to the ChannelCallback given at construction, and
 * logs timing on every path.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

class IntentSelectedReceiver extends BroadcastReceiver {
    private final ChannelCallback callback;

    IntentSelectedReceiver(ChannelCallback callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(22)
    public void onReceive(Context context, Intent intent) {
        try {
            // Any RuntimeException, including one thrown by the callback, is logged by the catch
            // below instead of leaving onReceive.
            Long start = System.nanoTime();

            if (intent == null || intent.getExtras() == null) {
                Logger.debug("Unable to get component info for selected channel");
                Logger.logTiming("IntentSelectedReceiver.onReceive", start);
            } else {
                // EXTRA_CHOSEN_COMPONENT was added in API 22, matching the TargetApi annotation.
                // When the extra is absent, getParcelable returns null and the same debug message
                // is logged as for missing extras.
                ComponentName name =
                        intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                if (name == null) {
                    Logger.debug("Unable to get component info for selected channel");
                    Logger.logTiming("IntentSelectedReceiver.onReceive", start);
                } else {
                    String packageName = name.getPackageName();
                    String className = name.getClassName();
                    callback.onChannelSelected(packageName, className);
                    Logger.logTiming("IntentSelectedReceiver.onReceive", start);
                }
            }
        } catch(RuntimeException ex) {
            Logger.logError(ex);
        }

    }

    interface ChannelCallback {
        void onChannelSelected(String packageName, String activityName);
    }
}
