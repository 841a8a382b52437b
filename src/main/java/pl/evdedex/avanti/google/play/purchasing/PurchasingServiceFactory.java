/*
 * Hands out one shared purchasing service, created along with the factory, or null while the
 * settings name no marketplace.
 */
package pl.evdedex.avanti.google.play.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.library.model.Marketplace;

@Singleton
public class PurchasingServiceFactory {
	private final SettingsService _settingsService;
	private final PurchasingService _purchasingService = new PurchasingService();

	@Inject
	public PurchasingServiceFactory(SettingsService settingsService) {
		_settingsService = settingsService;
	}

	/**
	 * The purchasing service of the marketplace named in settings; null for NONE.
	 */
	public PurchasingService getPurchasingService() {
		// The marketplace is read on every call, so a change in settings takes effect on the next
		// call; callers must check for null.
		return _settingsService.getMarketplace() == Marketplace.NONE ? null : _purchasingService;
	}
}
