/*
 * Receives a broadcast carrying a "referrer" string extra, parses it as a Uri and passes it to
 * Garlador.handleDeepLink. A null intent or an empty referrer only gets logged.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

public class ReferralReceiver extends BroadcastReceiver {

	public ReferralReceiver() {
	}

	@Override
	@Keep
	public void onReceive(@Nullable Context context, @Nullable Intent intent) {
		long start = System.nanoTime();
		// Runtime exceptions are logged and not rethrown, so a bad referrer does not crash the
		// receiver.
		try {
			if (intent == null) {
				Logger.log("Received null intent");
				return;
			}
			String referrer = intent.getStringExtra("referrer");
			Logger.log("Received the following intent " + referrer);
			if (ContextUtils.isNotEmpty(referrer)) {
				Uri uri = Uri.parse(referrer);
				Garlador.handleDeepLink(uri);
				Logger.logTiming("ReferralReceiver.onReceive", start);
			}
		} catch (RuntimeException e) {
			Logger.logError(e);
		}
	}
}
