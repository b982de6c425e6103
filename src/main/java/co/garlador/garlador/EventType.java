package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The types of {@link Event}.
 */
@Keep
public enum EventType {
    /**
     * The app was opened from a share link.
     */
    @SerializedName(value = "link_clicked")
    LINK_CLICKED,
    /**
     * Someone opened a share this user sent.
     */
    @SerializedName(value = "sent_share_opened")
    SENT_SHARE_OPENED,
    /**
     * This user opened a share someone sent.
     */
    @SerializedName(value = "received_share_opened")
    RECEIVED_SHARE_OPENED
}
