package pl.evdedex.avanti.google.play.library.model;

/**
 * Marketplaces known to the application.
 * 
 */
public enum Marketplace {
	/** Amazon marketplace */
	AMAZON,
	/** Google play marketplace */
	GOOGLE,
	/**
	 * Ordinals follow declaration order, so inserting a constant before NONE shifts its ordinal.
	 */
	SAMSUNG,
	/** No marketplace */
	NONE
}
