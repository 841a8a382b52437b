/*
 * Maps the purchase type names sent by the page onto constants, ignoring case, with UNKNOWN as the
 * fallback.
 */
package pl.evdedex.avanti.google.play.analytics;

import java.util.Locale;

/**
 * The entitlement category of a purchase, as the page names it.
 */
public enum PurchaseType {
	SINGLE,
	SUBSCRIPTION,
	UNKNOWN;

	/**
	 * Any other name, empty included, is UNKNOWN.
	 */
	public static PurchaseType fromString(String name) {
		for (PurchaseType type : values()) {
			// Upper-cased with the US locale, so single or Single matches SINGLE whatever the
			// device language is.
			if (type.name().equals(name.toUpperCase(Locale.US))) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
