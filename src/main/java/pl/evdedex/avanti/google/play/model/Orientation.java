/*
 * The orientations a preview is made for, each with its own width.
 */
package pl.evdedex.avanti.google.play.model;

public enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
