package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A share configuration, describing the content and behaviour of a share.
 */
public class ShareConfig extends ImmutableShareConfig {
	@Keep
	public ShareConfig() {
	}

	/**
	 * Returns a new config in which each non-null field of other overrides this one. A null field
	 * in other keeps this config's value.
	 */
	@NonNull
	ImmutableShareConfig merge(@Nullable ShareConfig other) {
		// Data maps are copied into a new map, so neither source map changes. other's entries win
		// on duplicate keys, e.g. {a:1,b:2} merged with {b:3} gives {a:1,b:3}. With no data on
		// either side, merged.data stays null.
		ImmutableShareConfig merged = new ImmutableShareConfig();

		if (data != null) {
			merged.data = new HashMap<>();
			merged.data.putAll(data);
		}

		// With no other config, the result is a plain copy of this one's fields.
		if (other == null) {
			merged.recordingId = recordingId;
			merged.fallbackImageRes = fallbackImageRes;
			merged.fallbackImageAsset = fallbackImageAsset;
			merged.url = url;
			merged.strategy = strategy;
			merged.message = message;
		} else {
			merged.recordingId = other.recordingId != null ? other.recordingId : recordingId;
			merged.fallbackImageRes = other.fallbackImageRes != null ? other.fallbackImageRes : fallbackImageRes;
			merged.fallbackImageAsset = other.fallbackImageAsset != null ? other.fallbackImageAsset : fallbackImageAsset;
			merged.url = other.url != null ? other.url : url;
			merged.strategy = other.strategy != null ? other.strategy : strategy;
			merged.message = other.message != null ? other.message : message;
			if (other.data != null) {
				if (merged.data == null) {
					merged.data = new HashMap<>();
				}
				merged.data.putAll(other.data);
			}
		}

		return merged;
	}

	/**
	 * Sets the recording id for this share configuration.
	 *
	 * @param recordingId the recording id
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig recordingId(@Nullable String recordingId) {
		this.recordingId = recordingId;
		return this;
	}

	/**
	 * The share message.
	 *
	 * @param message the message to send alongside the share
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig message(@Nullable String message) {
		this.message = message;
		return this;
	}

	/**
	 * An explicit url to an asset.
	 *
	 * @param asset the image url
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig fallbackImageAsset(@Nullable String asset) {
		fallbackImageAsset = asset;
		return this;
	}

	/**
	 * An explicit url to an asset.
	 *
	 * @param url the image url
	 * @return the share configuration for method chaining
	 */
	@Keep
	@Deprecated
	public ShareConfig fallbackImageUrl(@Nullable String url) {
		// Sets the same field as fallbackImageAsset, so the last call of either wins.
		fallbackImageAsset = url;
		return this;
	}

	/**
	 * An explicit application image asset to be used as preview image for the share if needed.
	 *
	 * @param asset the image resource id
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig fallbackImage(@DrawableRes int asset) {
		fallbackImageRes = asset;
		return this;
	}

	/**
	 * An url which the app will open when the share is opened.
	 *
	 * @param url the url that is opened.
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig url(@Nullable Uri url) {
		this.url = url;
		return this;
	}

	/**
	 * A set of key-value pairs associated with the share.
	 *
	 * @param data the data values for the share
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig data(@Nullable Map<String, String> data) {
		// The map is kept by reference; merge copies it.
		this.data = data;
		return this;
	}

	/**
	 * Which sharing strategy you want to use when sharing.
	 *
	 * @param strategy the strategy that you want to use
	 * @return the share configuration for method chaining
	 */
	@Keep
	public ShareConfig strategy(@NonNull SharingStrategy strategy) {
		this.strategy = strategy;
		return this;
	}
}
