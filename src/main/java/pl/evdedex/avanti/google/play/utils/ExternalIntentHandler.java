/*
 * Answers whether the system knows an activity for a URI by resolving a view intent against the
 * package manager; nothing is started.
 */
package pl.evdedex.avanti.google.play.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {
	private final Context _context;

	@Inject
	public ExternalIntentHandler(Context context) {
		_context = context;
	}

	/**
	 * Whether an installed app can view the URI.
	 */
	public boolean canHandleUri(Uri uri) {
		return !_context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0).isEmpty();
	}
}
