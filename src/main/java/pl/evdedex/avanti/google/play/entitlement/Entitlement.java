/*
 * Holds one entitlement as the server returned it; any field is null when the server left it out.
 */
package pl.evdedex.avanti.google.play.entitlement;

/**
 * A product the signed-in user is entitled to.
 */
public class Entitlement {
	public String productId;
	public String type;
	public String subscriberId;
	public String subscriberType;
}
