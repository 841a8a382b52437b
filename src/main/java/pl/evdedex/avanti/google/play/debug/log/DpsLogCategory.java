/*
 * Lists the log categories; each constant's name is passed as the Android log tag.
 */
package pl.evdedex.avanti.google.play.debug.log;

/**
 * Log categories; each is the tag of its messages.
 */
public enum DpsLogCategory {
	ACTIVITY,
	ANALYTICS,
	AUTHENTICATION,
	FOLIO_PROCESSING,
	JS_BRIDGE,
	PREVIEW_IMAGES,
	WEBVIEW
}
