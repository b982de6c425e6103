package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * A code that identifies a user (user id) and a shared piece of content (share id).
 */
public class ReferralCode implements Serializable {
	private String userId;
	private String shareId;

	/**
	 * A user id shorter than 8 characters is dropped. userId stays null and getUserId falls back
	 * to the stored preference.
	 */
	ReferralCode(@Nullable String userId, @Nullable String shareId) {
		if (userId != null && userId.length() >= 8) {
			this.userId = userId;
		}
		this.shareId = shareId;
	}

	/**
	 * The user id associated with this referral code. Falls back to the stored user id when none was given.
	 *
	 * @return the user id of this referral code, or null if not known.
	 */
	@Keep
	@Nullable
	public String getUserId() {
		long start = System.nanoTime();
		try {
			if (userId != null) {
				return userId;
			}

			// The stored value is cached in userId, so later calls skip the preference lookup.
			// Timing is logged only on this path.
			SharedPreferences sharedPreferences = Container.getInstance().getPreferences();
			userId = sharedPreferences.getString("garlador-referral-link", null);

			Logger.logTiming("ReferralCode.getUserId", start);
			return userId;
		} catch (RuntimeException e) {
			Logger.logError(e);
		}
		return null;
	}

	/**
	 * The share id associated with this referral code. Returns the empty string if not set.
	 *
	 * @return the share id of this referral code or empty string if not set
	 */
	@Keep
	@NonNull
	public String getShareId() {
		return shareId != null ? shareId : "";
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ReferralCode that = (ReferralCode) o;
		// Codes are compared by their encoded form. With no user id, toString is null, so only the
		// same instance is equal.
		return toString() != null && toString().equals(that.toString());
	}

	@Override
	public int hashCode() {
		// getUserId fills userId from preferences first, as equals does through toString.
		return getUserId() != null ? userId.hashCode() : 0;
	}

	/**
	 * Returns an encoded referral code that can be stored for later.
	 *
	 * @return an encoded referral code
	 */
	@Override
	@Nullable
	public String toString() {
		// The encoded form is the user id directly followed by the share id, e.g. "abcdefgh" +
		// "xyz" gives "abcdefghxyz". Calling getUserId first may fill userId from preferences.
		return getUserId() != null ? String.format(Locale.ENGLISH, "%s%s", userId, getShareId()) : null;
	}
}
