/*
 * Receives ApiClient referral callbacks and turns them into stored state and app callbacks.
 * Referral codes go to ReferralCodeManager and SharedPreferences, sharing URL paths go to
 * preferences, and event notifications are logged and forwarded. A user-id listener registered by
 * requestUserId before any code is known waits in userIdListener, guarded by lock, and the next
 * onReferralCode fires it once.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

class EventDispatcher implements ApiClient.ReferralListener {
    /**
     * Guards userIdListener, which both the callback thread and the caller of requestUserId read
     * and write.
     */
    private final Object lock = new Object();
    @Nullable final Garlador.OnEventsReceivedListener eventsListener;

    @NonNull private final String defaultSharingUrlPath;
    @NonNull private final ReferralCodeManager referralCodes;
    @NonNull private final SharedPreferences preferences;
    @Nullable private Garlador.OnUserIdReceivedListener userIdListener;

    EventDispatcher(
            @NonNull String defaultSharingUrlPath,
            @NonNull ReferralCodeManager referralCodes,
            @NonNull SharedPreferences preferences,
            @Nullable Garlador.OnEventsReceivedListener eventsListener) {
        this.defaultSharingUrlPath = defaultSharingUrlPath;
        this.referralCodes = referralCodes;
        this.preferences = preferences;
        this.eventsListener = eventsListener;
    }

    @Override
    public void onReferralCodeChanged(@Nullable String newSharingUrlPath) {
        saveSharingUrlPath(newSharingUrlPath);
    }

    @Override
    public void onNotifications(@NonNull final List<Event> events) {
        // Read once, so the hasListener field of every log entry matches whether the list is
        // forwarded below.
        boolean hasEventsListener = eventsListener != null;
        for (final Event event : events) {
            // Each event becomes one log entry: the fields are collected first and emit writes
            // them together.
            Logger.field("notification", 1);
            Logger.field("type", event.type.toString());
            Logger.field("createdAt", ContextUtils.formatDate(event.getCreatedAt()));
            Logger.field("isFirstSession", event.isFirstSession());
            Logger.field("url", event.getUrl());
            ReferralCode referralCode = event.getReferralCode();
            if (referralCode != null) {
                Logger.field("referralCode", referralCode.toString());
            }
            Logger.field("senderUserId", event.getSenderUserId());
            Logger.field("receiverUserId", event.getReceiverUserId());
            Logger.field("hasListener", hasEventsListener);
            Logger.emit();
        }
        if (hasEventsListener) {
            // The listener gets the whole list in one call, after every event has been logged.
            ContextUtils.runCallback(eventsListener, new Runnable() {
                @Override
                public void run() {
                    eventsListener.onEventsReceived(events);
                }
            });
        }
    }

    @Override
    public void onReferralCode(@NonNull final String code) {
        referralCodes.setCode(code);
        // Stored under the key that requestUserId reads, so listeners registered later get the
        // code at once.
        preferences.edit().putString("garlador-referral-link", code).apply();
        synchronized (lock) {
            if (userIdListener != null) {
                ContextUtils.runCallback(userIdListener, new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the callback because several codes can each post a
                        // callback before the first one runs; clearing the listener after use
                        // limits it to one call.
                        synchronized (lock) {
                            if (userIdListener == null) {
                                Logger.debug("OnUserIdReceivedListener callback already called. Aborting");
                            } else {
                                userIdListener.onUserIdReceived(code);
                                userIdListener = null;
                            }
                        }
                    }
                });
            }
        }
    }

    @Nullable
    String getSharingUrlPath() {
        // The default comes back only while the key is absent. Saving a null path removes the key,
        // because SharedPreferences treats putString with null as remove.
        return preferences.getString("garlador-sharing-URL-path", defaultSharingUrlPath);
    }

    private void saveSharingUrlPath(@Nullable String newSharingUrlPath) {
        preferences.edit().putString("garlador-sharing-URL-path", newSharingUrlPath).apply();
    }

    /**
     * When a code is already stored, the listener is called at once on the calling thread and not
     * kept. Otherwise it replaces any earlier pending listener, which is then never called.
     */
    void requestUserId(@NonNull Garlador.OnUserIdReceivedListener listener) {
        String code = preferences.getString("garlador-referral-link", null);
        if (code != null) {
            listener.onUserIdReceived(code);
        } else {
            synchronized (lock) {
                userIdListener = listener;
            }
        }
    }
}
