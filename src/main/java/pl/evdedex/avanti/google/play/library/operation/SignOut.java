/*
 * Signs the user out, then either drops uninstalled folios (content-viewer mode) or reconciles
 * folio entitlements. In the reconcile path, folios with a product id are grouped by that id, and
 * paid entitled downloads are cancelled. Online, retrieved entitlements are written to matching
 * folios and the entitlement type of every unmatched folio is blanked. Offline, or when retrieval
 * throws EntitlementException, only "integrator" entitlements are cleared. Every change goes
 * through folio.updateWith with this operation's _key, and LibraryModel.persist runs only when
 * some update reports a change.
 */
package pl.evdedex.avanti.google.play.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;
import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.entitlement.Entitlement;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.model.vo.FolioDescriptor;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.utils.NetworkUtils;

/**
 * <pre>
 * When signing out,
 * log out
 * if Adobe Content Viewer:
 *      cancel folio downloads
 *      remove all folios that are not installed
 *
 * otherwise:
 *      get all folios with a productID
 *      if paid folios with an entitlement are downloading, cancel their downloads
 *
 * if online:
 *      retrieve entitlements
 *      foreach entitlement received:
 *          if 1 or more folios with productID found
 *              create a FolioDescriptor
 *              update the folios
 *          otherwise
 *              log error - the folio with productID disappeared
 *
 *   for remaining folios with productID (were not in the entitlement)
 *      clear their entitlement type
 *   if folios updated, persist the LibraryModel
 *   if retrieving entitlements fails, clear integrator entitlements
 *
 * if offline:
 *   clear integrator entitlements for every folio with a productID
 *   if entitlements removed, persist changes
 * </pre>
 */
public class SignOut
    extends Operation<Void> {
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        // The superclass setup runs before the library model is set as this operation's owner.
        super.postConstruct();

        this
            .setOwner(_libraryModel);
    }

    @Override
    protected void doWork()
        throws Throwable {
        // Only the offline and exception branches set update; a successful online pass persists on
        // its own through entitlementsUpdate.
        boolean update = false;

        // Logout happens first in both modes, so the entitlement retrieval below runs after
        // logout.
        _authenticationProvider
            .logout();

        if(_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {
            // A multimap is used because several folios can share one product id; a HashMultimap
            // also keeps each (id, folio) pair only once.
            Multimap<String,Folio> folios =
                HashMultimap
                    .create();

            for(Folio folio : _libraryModel.getFolios().values()) {
                if(!Strings.isNullOrEmpty(folio.getProductId())) {
                    folios.put(folio.getProductId(),
                        folio);

                    // Free folios keep downloading, and so do paid ones with a null entitlement
                    // type; only paid, entitled, downloading folios are cancelled.
                    if(!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
                        Operation operation = folio.getCurrentStateChangingOperation();

                        // Only BaseFolioDownload operations are cancelled; other state-changing
                        // operations are left running.
                        if(operation != null && operation instanceof BaseFolioDownload) {
                            operation.cancel();
                        }
                    }
                }
            }

            if(_networkUtils.isOnline()) {
                // tracks updates made from the retrieved entitlements, persisted separately
                boolean entitlementsUpdate = false;

                try {
                    List<Entitlement> entitlements =
                        _entitlementService.getEntitlements();

                    // A null list skips everything: no folio is updated or cleared and nothing is
                    // persisted.
                    if(entitlements != null) {
                        for(Entitlement entitlement : entitlements) {
                            Collection<Folio> entitledFolios =
                                folios
                                    .get(entitlement.productId);

                            // For example, if folios A and B both have product id "p1", one
                            // entitlement for "p1" updates both. Multimap get never returns null,
                            // so a missing id yields an empty collection.
                            if(!entitledFolios
                                .isEmpty()) {
                                for(Folio folio : entitledFolios) {
                                    FolioDescriptor descriptor =
                                        new FolioDescriptor();
                                    descriptor.id =
                                        folio
                                            .getId();
                                    descriptor.entitlementType =
                                        Strings
                                            .nullToEmpty(entitlement.type);
                                    descriptor.subscriberId =
                                        Strings
                                            .nullToEmpty(entitlement.subscriberId);
                                    descriptor.subscriberType =
                                        Strings
                                            .nullToEmpty(entitlement.subscriberType);

                                    // updateWith sits on the left of ||, so it is called even
                                    // after entitlementsUpdate is already true; reversing the
                                    // operands would short-circuit and skip the remaining folios.
                                    entitlementsUpdate = folio
                                        .updateWith(_key,
                                            descriptor) || entitlementsUpdate;
                                }

                                // Removing the id keeps these folios out of the blanking loop
                                // below. A second entitlement with the same id then finds nothing
                                // and is logged as missing.
                                folios
                                    .removeAll(entitlement.productId);
                            } else {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION,
                                    "A pending update for folio with product id %s" +
                                    "could not complete because the folio could not be found.",
                                    entitlement.productId);
                            }
                        }

                        // What remains are folios whose product id matched no entitlement. They
                        // get an empty entitlement type; the subscriber fields are not set on
                        // their descriptor.
                        for(Folio folio : folios
                            .values()) {
                            FolioDescriptor descriptor =
                                new FolioDescriptor();
                            descriptor.id =
                                folio
                                    .getId();
                            descriptor.entitlementType =
                                "";

                            entitlementsUpdate = folio
                                .updateWith(_key,
                                    descriptor) || entitlementsUpdate;
                        }

                        // The successful online pass persists here inside the try block, not
                        // through update.
                        if(entitlementsUpdate) {
                            _libraryModel
                                .persist();
                        }
                    }
                } catch(EntitlementException ex) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION,
                        ex,
                        "exception while trying to get entitlements.");

                    // clearIntegratorEntitlements is evaluated first, so it always runs.
                    // entitlementsUpdate also keeps any changes applied before the exception, so
                    // those are persisted too.
                    if(clearIntegratorEntitlements(folios
                        .values()) || entitlementsUpdate) {
                        update = true;
                    }
                }
            } else {
                // Offline, only folios typed "integrator" are cleared; all other entitlement types
                // are kept.
                if(clearIntegratorEntitlements(folios
                    .values())) {
                    update = true;
                }
            }

            if(update) {
                _libraryModel
                    .persist();
            }
        }
    }

    /**
     * Every folio is visited, whether or not it has a product id. Any download is cancelled, and
     * every folio that is not installed is collected for removal.
     */
    private void doWorkForAdobeContentViewer()
        throws Throwable {
        List<Folio> removed = new ArrayList<>();

        for(Folio folio : _libraryModel.getFolios().values()) {
            Operation operation = folio.getCurrentStateChangingOperation();

            if(operation instanceof BaseFolioDownload) {
                operation.cancel();
            }
            if(!folio.isInstalled()) {
                removed.add(folio);
            }
        }

        // The model is persisted without the removed folios before each folio's own storage is
        // unpersisted; an empty list touches neither.
        if(removed.size() > 0) {
            _libraryModel.removeFolios(_key,
                removed);

            _libraryModel.persist();

            for(Folio folio : removed) {
                folio.unpersist();
            }
        }
    }

    /**
     * Returns true if any updateWith reports a change; an empty collection returns false. For
     * example, with types "integrator", "purchase" and null, only the first folio is updated.
     * Calling equals on the literal handles a null type without a null check.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean update = false;

        for (Folio folio : folios) {
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor descriptor = new FolioDescriptor();

                descriptor.id = folio.getId();
                descriptor.entitlementType = "";

                update = folio
                        .updateWith(_key,
                                descriptor) || update;
            }
        }

        return update;
    }
}
