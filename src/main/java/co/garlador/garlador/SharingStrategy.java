package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Decides what chat apps (Messenger, LINE, Kik, Snapchat, ...) are sent. Other apps always get
 * the media, and every app gets the message and the share link.
 */
@Keep
public enum SharingStrategy {
	/**
	 * Chat apps get the media file too.
	 */
	MEDIA,
	/**
	 * Chat apps get only the message and the share link as text. This is the default.
	 */
	TEXT
}
