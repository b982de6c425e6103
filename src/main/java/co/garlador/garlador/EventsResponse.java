package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The body of a successful /events response; every field may be missing.
 */
class EventsResponse {
    @SerializedName(value = "notifications")
    List<Event> notifications;
    @SerializedName(value = "referralCode")
    String referralCode;
    @SerializedName(value = "newReferralCode")
    String newReferralCode;
    @SerializedName(value = "diagnosticsConfig")
    Map<String, Object> diagnosticsConfig;
}
