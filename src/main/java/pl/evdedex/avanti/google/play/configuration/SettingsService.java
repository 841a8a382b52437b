/*
 * Reads every setting once, at construction, from the app's resources and serves the same values
 * for the life of the process. As a singleton, one copy is shared by everything in the graph.
 */
package pl.evdedex.avanti.google.play.configuration;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.R;
import pl.evdedex.avanti.google.play.library.model.Marketplace;

/**
 * The application's settings, read from its resources.
 */
@Singleton
public class SettingsService {
	private final boolean _adobeContentViewer;
	private final Marketplace _marketplace;
	private final String _entitlementServerUrl;
	private final String _distributionServerUrl;
	private final String _analyticsServerUrl;

	@Inject
	public SettingsService(Context context) {
		_adobeContentViewer = context.getResources().getBoolean(R.bool.settings_adobe_content_viewer);
		// The marketplace string must equal a Marketplace constant's name exactly; otherwise
		// Enum.valueOf throws IllegalArgumentException and construction fails.
		_marketplace = Marketplace.valueOf(context.getString(R.string.settings_marketplace));
		// The server URLs are used as prefixes, and request paths are appended to them with no
		// separator added.
		_entitlementServerUrl = context.getString(R.string.settings_entitlement_server_url);
		_distributionServerUrl = context.getString(R.string.settings_distribution_server_url);
		_analyticsServerUrl = context.getString(R.string.settings_analytics_server_url);
	}

	public boolean isAdobeContentViewer() {
		return _adobeContentViewer;
	}

	public Marketplace getMarketplace() {
		return _marketplace;
	}

	public String getEntitlementServerUrl() {
		return _entitlementServerUrl;
	}

	public String getDistributionServerUrl() {
		return _distributionServerUrl;
	}

	public String getAnalyticsServerUrl() {
		return _analyticsServerUrl;
	}
}
