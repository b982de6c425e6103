/*
 * Holds one tracked event: its type, a first-session flag and a data map keyed by strings,
 * serialized under the names given in @SerializedName. parseUri turns an incoming Uri into a
 * ParsedLink, which is a relative path with the "_m" parameter removed plus the referral code that
 * ReferralCodeManager resolves from that parameter. The constructor stores the link's url and
 * referral code in the data map, and the typed getters read them back from that map with casts.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event implements Serializable {

    @SerializedName(value = "type")
    @Keep @NonNull public final EventType type;
    @SerializedName(value = "isFirstSession") private final boolean firstSession;
    @SerializedName(value = "data") private final Map<String, Object> data;
    /**
     * The constructor never assigns createdAt or share, so for an event built by it, getCreatedAt
     * and getShare return null.
     */
    @SerializedName(value = "createdAt") private Date createdAt;
    @SerializedName(value = "share") private Share share;

    Event(@NonNull EventType type, boolean isFirstSession, @NonNull ParsedLink link) {
        this.type = type;
        firstSession = isFirstSession;
        data = new HashMap<>();
        data.put("url", link.url);
        // The referral code may be null, so this map entry can hold null.
        data.put("referralCode", link.referralCode);
    }

    @NonNull
    static ParsedLink parseUri(@NonNull Uri uri, @NonNull ReferralCodeManager referralCodeManager) {
        StringBuilder pathBuilder = new StringBuilder();
        // For https links the first path segment is skipped. For other schemes every segment is
        // kept.
        int i = 0;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("https")) {
            i = 1;
        }
        List<String> paths = uri.getPathSegments();

        // When no segments remain after the skip, the path becomes "/", so the result always
        // starts with a slash.
        if (paths.size() <= i) {
            pathBuilder.append("/");
        }
        for (; i < paths.size(); i++) {
            pathBuilder.append("/").append(Uri.encode(paths.get(i)));
        }
        String query = uri.getEncodedQuery();
        if (query != null) {
            pathBuilder.append("?").append(query);
        }
        String fragment = uri.getEncodedFragment();
        if (fragment != null) {
            pathBuilder.append("#").append(fragment);
        }
        String path = pathBuilder.toString();
        // This drops the first "_m" parameter together with its "?" or "&". If "_m" was the first
        // parameter, the next "&" is turned back into "?". For "/p/42?_m=ab&x=1#t", the first step
        // gives "/p/42&x=1#t" and the second gives "/p/42?x=1#t".
        path = path.replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "").replaceFirst("^([^?]*)&", "$1?");
        // The code is read from the decoded query of the original uri, and parseCode receives null
        // when "_m" is absent.
        String code = uri.getQueryParameter("_m");
        ReferralCode referralCode = referralCodeManager.parseCode(code);
        return new ParsedLink(path, referralCode);
    }

    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    @Keep @Nullable
    public String getReceiverUserId() {
        return (String) getData().get("receiverUserId");
    }

    @Keep @Nullable
    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    @Keep @Nullable
    public ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    @Keep @NonNull
    public String getUrl() {
        String url = (String) getData().get("url");
        // If the url is missing, "/" is returned so that callers always get a path.
        return url != null ? url : "/";
    }

    /**
     * Whether this event happened in the user's first session. Always
     * {@code false} for LINK_CLICKED events.
     *
     * @return whether or not this is the user's first session
     */
    @Keep
    public boolean isFirstSession() {
        if (type == EventType.LINK_CLICKED) {
            Logger.log("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        }

        return firstSession;
    }

    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }

    /**
     * Pairs the cleaned relative path with its resolved referral code, which may be null.
     */
    static class ParsedLink {

        final String url;
        final ReferralCode referralCode;

        ParsedLink(@NonNull String url, @Nullable ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }

    }
}
