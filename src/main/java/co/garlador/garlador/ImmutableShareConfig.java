package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * The fields of a share configuration and the values a share reads from them. A null field means
 * "not set": {@link ShareConfig#merge(ShareConfig)} keeps the other config's value for it, and the
 * getters give the default.
 */
public class ImmutableShareConfig {
	String recordingId;
	Integer fallbackImageRes;
	String fallbackImageAsset;
	Uri url;
	SharingStrategy strategy;
	String message;
	Map<String, String> data;

	ImmutableShareConfig() {
	}

	/**
	 * @return a new share with this config's url and data
	 */
	@NonNull
	Share getShare() {
		return new Share(url, data);
	}

	/**
	 * @return the recording to share; the empty id when unset, as RecordingManager looks it up
	 */
	@NonNull
	String getRecordingId() {
		return recordingId == null ? "" : recordingId;
	}

	/**
	 * @return the drawable resource shared when there is no recording, or 0 when unset
	 */
	int getFallbackImage() {
		return fallbackImageRes == null ? 0 : fallbackImageRes;
	}

	@Nullable
	String getFallbackImageAsset() {
		return fallbackImageAsset;
	}

	/**
	 * @return the message sent before the share link; empty when unset
	 */
	@NonNull
	String getMessage() {
		return message == null ? "" : message;
	}

	/**
	 * @return the strategy, {@link SharingStrategy#TEXT} when unset
	 */
	@NonNull
	SharingStrategy getStrategy() {
		return strategy == null ? SharingStrategy.TEXT : strategy;
	}
}
