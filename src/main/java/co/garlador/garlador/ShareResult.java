package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An analytics event sent to /events: its type, the session it happened in, and details that
 * depend on the type. Events with a priority are retried sooner when sending fails.
 */
class ShareResult {
    @SerializedName(value = "type")
    final String type;
    @SerializedName(value = "sessionId")
    final String sessionId;
    @SerializedName(value = "createdAt")
    final Date createdAt = ContextUtils.now();
    @SerializedName(value = "payload")
    final Details details = new Details();

    static class Details {
        @SerializedName(value = "channel")
        String channel;
        @SerializedName(value = "shareId")
        String shareId;
        @SerializedName(value = "url")
        String url;
        @SerializedName(value = "targetPackage")
        String targetPackage;
        @SerializedName(value = "context")
        String context;
        @SerializedName(value = "priority")
        Integer priority;
    }

    ShareResult(@NonNull String type, @Nullable String sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }

    /**
     * A session start; one opened from a link carries the link, whose referral code lets the server
     * tell the sharer.
     */
    @NonNull
    static ShareResult sessionStart(@NonNull String sessionId, @Nullable Uri referralLink) {
        ShareResult event = new ShareResult("session-start", sessionId);
        if (referralLink != null) {
            event.details.url = referralLink.toString();
            event.details.priority = 1;
        }
        return event;
    }

    @NonNull
    static ShareResult shareStarted(@NonNull String sessionId, @NonNull String shareId) {
        ShareResult event = new ShareResult("share-started", sessionId);
        event.details.shareId = shareId;
        return event;
    }

    /**
     * Fills the details of a share's outcome, for the subclasses.
     */
    <T extends ShareResult> T outcome(@Nullable String targetPackage, @Nullable String context, @Nullable String channel) {
        details.targetPackage = targetPackage;
        details.context = context;
        details.channel = channel;
        details.priority = 1;
        //noinspection unchecked
        return (T) this;
    }

    @Nullable
    static String currentSessionId() {
        Container container = Container.getInstance();
        return container == null ? null : container.getSession().getId();
    }
}
