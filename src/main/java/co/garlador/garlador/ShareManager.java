package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A convenience class that records {@link ShareResult}s and notifies the currently
 * set {@link co.garlador.garlador.Garlador.ShareListener}.
 */
class ShareManager {
	private volatile Garlador.ShareListener shareListener;
	private final Analytics analytics;
	private final SharingManager sharingManager;
	private final Session session;

	ShareManager() {
		Container container = Container.getInstance();
		analytics = container.getAnalytics();
		sharingManager = container.getSharingManager();
		session = container.getSession();
	}

	@NonNull
	private ShareResult createResult(
			boolean hasTargetPackage, String context, String targetPackage
	) {
		ShareResult result;

		// The pending channel is consumed, so it is attached to exactly one share result.
		String channel = sharingManager.getPendingChannel();
		sharingManager.setPendingChannel(null);

		if (hasTargetPackage) {
			result = CompletedShare.create(targetPackage, context, channel);
		} else {
			// A dismissal is reported only on API 22 and up with a null or empty channel.
			// Everything else without a target package counts as possibly completed.
			boolean apiSupportsDismiss = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
			boolean hasNoChannel = channel == null || channel.isEmpty();

			if (apiSupportsDismiss && hasNoChannel) {
				result = DismissedShare.create(targetPackage, context, channel);
			} else {
				result = PossiblyCompletedShare.create(targetPackage, context, channel);
			}
		}

		return result;
	}

	/**
	 * Records whether we detected the share target, the share context and the target
	 * package from {@link Session} and passes a share result to any listener set using
	 * {@link #setShareListener(Garlador.ShareListener)}.
	 *
	 * @param hasTargetPackage Whether the share target application was detected.
	 * @param context The share context.
	 */
	void recordShare(boolean hasTargetPackage, String context) {
		final ShareResult result = createResult(hasTargetPackage, context, session.getPackageName());
		// The result is added to the history even when no listener is set.
		analytics.track(result);

		// Read once, so clearing the listener before the posted callback runs does not lose it.
		final Garlador.ShareListener listener = shareListener;
		if (listener != null) {
			// Post the callback for the listener.
			ContextUtils.runCallback(listener, new Runnable() {
				@Override
				public void run() {
					// DismissedShare is checked first. Any result that is neither dismissed nor
					// completed counts as possibly completed.
					if (result instanceof DismissedShare) {
						listener.didDismissShare();
					} else if (result instanceof CompletedShare) {
						listener.didCompleteShare();
					} else {
						listener.didPossiblyCompleteShare();
					}
				}
			});
		}
	}

	/**
	 * Sets the listener that gets notified when a share completes, possibly completes
	 * or is dismissed.
	 *
	 * @param listener The listener, or {@code null} to remove any previously set listener.
	 */
	void setShareListener(@Nullable Garlador.ShareListener listener) {
		// Passing null clears the listener but leaves CALL_SITE as it was.
		if (listener != null) {
			Garlador.ShareListener.CALL_SITE.set(ContextUtils.callSite("ShareListener"));
		}
		this.shareListener = listener;
	}
}
