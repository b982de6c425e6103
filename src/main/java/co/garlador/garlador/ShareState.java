package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.support.annotation.Keep;

/**
 * Represents different states a {@link Share} can be in.
 */
@Keep
public enum ShareState {
	/**
	 * These lower-case strings are the JSON values. Renaming a constant keeps the wire form;
	 * changing a string breaks stored shares.
	 */
	@SerializedName(value = "sent")
	SENT,
	@SerializedName(value = "clicked")
	CLICKED,
	@SerializedName(value = "opened")
	OPENED,
	@SerializedName(value = "installed")
	INSTALLED
}
