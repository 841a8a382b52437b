/*
 * Checked exception for a failed entitlement request; the two-argument form keeps the underlying
 * IOException or JSONException as the cause.
 */
package pl.evdedex.avanti.google.play.entitlement.exceptions;

/**
 * The entitlement server refused a request or could not be reached.
 */
public class EntitlementException extends Exception {
	private static final long serialVersionUID = 1L;

	public EntitlementException(String message) {
		super(message);
	}

	public EntitlementException(String message, Throwable cause) {
		super(message, cause);
	}
}
