/*
 * A Gson model for a response whose "data" object holds an id. getId returns null when either data
 * or id is absent.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.support.annotation.Nullable;

class ShareData {
	@SerializedName(value = "data")
	@Nullable
	private Payload payload;

	@Nullable
	public String getId() {
		return payload != null ? payload.id : null;
	}

	private static class Payload {
		@SerializedName(value = "id")
		@Nullable
		String id;
	}
}
