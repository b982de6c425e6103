/*
 * A pass-through activity that launches the share intent from its extras for a result, reports
 * success or failure to the sharing manager under the share id, then finishes. The share id is
 * kept across recreation through the saved instance state. Its presence there marks a restored
 * activity, which must not launch the share again.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ShareActivity extends Activity {

	/**
	 * This is used as the start of the full share timing, and is logged only when positive.
	 */
	static volatile long fullShareTimeNanos;

	private String shareId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		long start = System.nanoTime();
		try {
			super.onCreate(savedInstanceState);

			if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
				Logger.log("Restored ShareActivity, no need to recreate share modal. Aborting");
				Logger.logTiming("ShareActivity.restored", start);
				return;
			}

			Intent intent = getIntent();
			Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
			shareId = intent.getStringExtra("EXTRA_SHARE_ID");

			if (shareIntent == null) {
				Logger.log("No share intent detected, aborting");
				finish();
				return;
			}

			startActivityForResult(shareIntent, 0);
			Logger.logTiming("ShareActivity.onCreate", start);
			if (fullShareTimeNanos > 0) {
				Logger.logTiming("fullShare", fullShareTimeNanos);
			}
		} catch (RuntimeException e) {
			Logger.logError(e);
			finish();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("EXTRA_SHARE_ID", shareId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			long start = System.nanoTime();
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case 0:
					// Any result other than RESULT_OK, including a cancellation, counts as a
					// failed share.
					boolean success = resultCode == RESULT_OK;
					Container.getInstance().getSharingManager().handleShareResult(success, shareId);
					Logger.logTiming("ShareActivity.onActivityResult", start);
					break;
				default:
					break;
			}
		} catch (RuntimeException e) {
			Logger.logError(e);
		} finally {
			SharingManager.resetShareInProgress();
			finish();
		}
	}
}
