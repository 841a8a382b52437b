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
	/** Samsung marketplace */
	SAMSUNG,
	/** No marketplace */
	NONE
}
