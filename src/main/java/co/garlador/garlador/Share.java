package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a share.
 *
 * @see #getState()
 */
public class Share {
	/**
	 * The SerializedName values are the JSON keys read and written for a share.
	 */
	@SerializedName(value = "url")
	private Uri url;
	@SerializedName(value = "id")
	private ReferralCode referralCode;

	@SerializedName(value = "state")
	private ShareState state;

	@SerializedName(value = "gifState")
	private String gifState;

	@SerializedName(value = "createdAt")
	private Date createdAt;

	@SerializedName(value = "updatedAt")
	private Date updatedAt;
	@SerializedName(value = "data")
	private Map<String, String> data;

	@SerializedName(value = "isSubmitted")
	private Boolean submitted = false;

	@SerializedName(value = "mediaId")
	private String mediaId;

	/**
	 * @param url  the url of the share
	 * @param data the data of the share
	 */
	Share(@Nullable Uri url, @Nullable Map<String, String> data) {
		long start = System.nanoTime();
		// Errors are logged rather than thrown, so a share can come back only partly set.
		try {
			referralCode = null;
			state = ShareState.SENT;
			createdAt = ContextUtils.now();
			// A null map becomes an empty one, so getData of a constructed share is never null.
			this.data = data != null ? data : new HashMap<String, String>();
			setUrl(url);
			Logger.logTiming("new Share()", start);
		} catch (RuntimeException e) {
			Logger.logError(e);
		}
	}

	/**
	 * @return the referral code of this share, or null if not set.
	 */
	@Keep
	@Nullable
	public ReferralCode getReferralCode() {
		return referralCode;
	}

	void setReferralCode(@Nullable ReferralCode referralCode) {
		this.referralCode = referralCode;
	}

	/**
	 * @return the share id of this share, or the empty string if not set.
	 */
	@Keep
	@NonNull
	public String getShareId() {
		return referralCode == null ? "" : referralCode.getShareId();
	}

	/**
	 * Determines the state of the share.
	 */
	@Keep
	@NonNull
	public ShareState getState() {
		return state;
	}

	void setState(ShareState state) {
		this.state = state;
	}

	/**
	 * The date this share was created
	 */
	@Keep
	@NonNull
	public Date getCreatedAt() {
		return this.createdAt;
	}

	void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The date this share was updated
	 */
	@Keep
	@Nullable
	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Data can be set by {@link ShareConfig#data(Map)}.
	 *
	 * @return data associated with this share
	 */
	@Keep
	@NonNull
	public Map<String, String> getData() {
		return data;
	}

	@Keep
	@NonNull
	public Uri getUrl() {
		return this.url;
	}

	private void setUrl(@Nullable Uri url) {
		// A null url is stored as the root path "/".
		if (url == null) {
			this.url = Uri.parse("/");
		} else {
			Uri.Builder builder = new Uri.Builder();
			String path = url.getPath();
			// A relative path gets a leading slash, e.g. "level/2" becomes "/level/2". Only path,
			// query and fragment are kept; scheme and host are dropped.
			if (!path.startsWith("/")) {
				builder.path("/").appendEncodedPath(url.getEncodedPath());
			} else {
				builder.encodedPath(url.getEncodedPath());
			}
			builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
			this.url = builder.build();
		}
	}

	/**
	 * Marks this share as using the gif fallback
	 */
	void applyGifFallback() {
		// "fallback" is the only value hasGifFallback recognises.
		gifState = "fallback";
	}

	/**
	 * Determines if a gif fallback was applied
	 * @return gif fallback applied
	 */
	boolean hasGifFallback() {
		return "fallback".equals(gifState);
	}

	/**
	 * Used for debugging
	 *
	 * @return debug string.
	 */
	@Override
	@NonNull
	public String toString() {
		return "Share{" +
				"referralCode=" + referralCode +
				", state='" + state + '\'' +
				", createdAt=" + createdAt +
				", updatedAt=" + updatedAt +
				", data=" + data +
				", url=" + url +
				'}';
	}

	/**
	 * Builds the https URL to share, passing the referral code as the {@code _m} query parameter.
	 *
	 * @param referralCode a referral code
	 * @param shareHost    the host of the share URL
	 * @param apiVersion   the first path segment of the share URL
	 * @return a Uri to use to share
	 */
	@NonNull
	Uri buildUrl(@Nullable ReferralCode referralCode, @NonNull String shareHost, @NonNull String apiVersion) {
		// If we don't add a path, this.url.getEncodedPath returns a single slash and we get double slash
		// in the the built URL, so here we get rid of the single slash.
		String path = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
		// For apiVersion "v1" and a url path "/level/2", the built path is "/v1/level/2". A root
		// url gives just "/v1".
		Uri.Builder appLink = new Uri.Builder();
		appLink.scheme("https");
		appLink.authority(shareHost);
		appLink.encodedPath(String.format(Locale.ENGLISH, "/%s%s", apiVersion, path));
		// The share's own query is kept, and _m is appended after it.
		if (this.url.getEncodedQuery() != null) {
			appLink.encodedQuery(this.url.getEncodedQuery());
		}
		// _m is added only when a user id is known, either given or found in preferences.
		if (referralCode != null && referralCode.getUserId() != null) {
			appLink.appendQueryParameter("_m", referralCode.toString());
		}
		appLink.fragment(url.getFragment());
		return appLink.build();
	}

	/**
	 * Indicates whether a share media was submitted or not.
	 * @return true or false
	 */
	public Boolean isSubmitted() {
		return submitted;
	}

	/**
	 * Set the attribute indicating if the media was submitted
	 * @param submitted submission result.
	 */
	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	/**
	 * Returns the media id if it was attached to the share
	 * @return media id.
	 */
	@Nullable
	public String getMediaId() {
		return mediaId;
	}

	/**
	 * Set the media id.
	 *
	 * @param mediaId the media id.
	 */
	public void setMediaId(@Nullable String mediaId) {
		this.mediaId = mediaId;
	}
}
