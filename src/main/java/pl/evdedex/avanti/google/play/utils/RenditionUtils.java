/*
 * An empty injectable singleton with no members beyond its constructor.
 */
package pl.evdedex.avanti.google.play.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected into LibraryViewModel, which uses none of its members yet.
 */
@Singleton
public class RenditionUtils {

	@Inject
	public RenditionUtils() {
	}
}
