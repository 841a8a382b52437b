/*
 * Serves as the key of both caches and of loads: equality and hashing use a four-element key of
 * folio id, orientation, width and height.
 */
package pl.evdedex.avanti.google.play.library.preview;

import java.util.Arrays;
import java.util.Locale;

import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.Orientation;

/**
 * Names a preview: the folio's image for an orientation, at a size. A height of 0 keeps the
 * image's aspect ratio. Descriptors are equal when their folio ids and all else are.
 */
public class PreviewDescriptor {

	public static class Dimensions {
		public final int width;
		public final int height;

		Dimensions(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public final Folio folio;
	public final Orientation orientation;
	public final Dimensions dimensions;

	public PreviewDescriptor(Folio folio, Orientation orientation, int width, int height) {
		this.folio = folio;
		this.orientation = orientation;
		this.dimensions = new Dimensions(width, height);
	}

	/**
	 * Built fresh for each call; it holds the id rather than the Folio object, so two Folio
	 * instances with the same id give equal descriptors.
	 */
	private Object[] key() {
		return new Object[] { folio.getId(), orientation, dimensions.width, dimensions.height };
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PreviewDescriptor && Arrays.equals(key(), ((PreviewDescriptor) other).key());
	}

	@Override
	public int hashCode() {
		// Agrees with equals because both use the same key array.
		return Arrays.hashCode(key());
	}

	@Override
	public String toString() {
		// Example: abc PORTRAIT 300x0; this is what the log lines print for a descriptor.
		return String.format(Locale.US, "%s %s %dx%d", folio.getId(), orientation, dimensions.width, dimensions.height);
	}
}
