/*
 * A state-changing operation owned by the library model. It fetches the catalog and writes
 * entitlement fields onto its descriptors. It then matches descriptors to folios by id on a copy
 * of the library map, updating known folios and creating new ones. Finally it adds and removes
 * folios, saves the library and unpersists the removed folios, in that order.
 */
package pl.evdedex.avanti.google.play.library.operation;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.distribution.DistributionService;
import pl.evdedex.avanti.google.play.entitlement.Entitlement;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.vo.FolioDescriptor;

/**
 * Brings the library in line with the distribution server's catalog: new folios are added, known
 * ones updated, and those that left the catalog removed. When the user is signed in, their
 * entitlements are applied by product id.
 */
public class LibraryUpdate extends Operation<Void> {

	@Inject
	LibraryModel _libraryModel;
	@Inject
	DistributionService _distributionService;
	@Inject
	EntitlementService _entitlementService;

	public LibraryUpdate() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Set here rather than in the constructor, because _libraryModel is injected only after
		// construction.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		List<FolioDescriptor> catalog = _distributionService.getCatalog();

		if (_entitlementService.isAuthenticated()) {
			Map<String, Entitlement> entitlements = new HashMap<String, Entitlement>();
			for (Entitlement entitlement : _entitlementService.getEntitlements()) {
				// Keyed by product id. If two entitlements share one, the later one wins.
				entitlements.put(entitlement.productId, entitlement);
			}
			for (FolioDescriptor descriptor : catalog) {
				if (!Strings.isNullOrEmpty(descriptor.productId)) {
					Entitlement entitlement = entitlements.get(descriptor.productId);
					// A descriptor with a product id but no matching entitlement gets an empty
					// type and keeps its subscriber fields. Descriptors without a product id, and
					// all descriptors when the user is signed out, stay as the server sent them.
					if (entitlement == null) {
						descriptor.entitlementType = "";
					} else {
						descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
						descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
						descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					}
				}
			}
		}

		// Catalog ids are removed from this copy as they match, so what remains are exactly the
		// folios that left the catalog. E.g. library {a, b} and catalog {b, c}: b is updated, c is
		// created and added, and a is removed.
		Map<String, Folio> known = _libraryModel.getFolios().clone();
		List<Folio> added = new ArrayList<Folio>();
		for (FolioDescriptor descriptor : catalog) {
			Folio folio = known.remove(descriptor.id);
			if (folio == null) {
				folio = new Folio(descriptor.id);
				added.add(folio);
			}
			folio.updateWith(_key, descriptor);
		}
		List<Folio> removed = new ArrayList<Folio>(known.values());

		if (!added.isEmpty()) {
			_libraryModel.addFolios(_key, added);
		}
		if (!removed.isEmpty()) {
			_libraryModel.removeFolios(_key, removed);
		}
		// Removed folios are already out of the model, so persist saves only folios still in the
		// library. Only then are the removed folios unpersisted.
		_libraryModel.persist();
		for (Folio folio : removed) {
			folio.unpersist();
		}
	}
}
