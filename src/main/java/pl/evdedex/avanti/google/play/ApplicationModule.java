/*
 * Declares the application-wide Dagger module. It hands out the one MainApplication instance both
 * as itself and as the Android Context, and binds AuthenticationProvider to the entitlement
 * service. The injects list lets the graph build and return the listed classes through get. The
 * staticInjections list lets injectStatics fill static fields of the listed classes.
 * MainApplication creates the module once, passing itself, and builds the graph from it, so every
 * binding here shares that one application object.
 */
package pl.evdedex.avanti.google.play;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.folioview.model.FolioViewModel;
import pl.evdedex.avanti.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.avanti.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.library.model.LibraryViewModel;
import pl.evdedex.avanti.google.play.library.operation.ArticleParse;
import pl.evdedex.avanti.google.play.library.operation.FolioArchive;
import pl.evdedex.avanti.google.play.library.operation.FolioDownload;
import pl.evdedex.avanti.google.play.library.operation.LibraryUpdate;
import pl.evdedex.avanti.google.play.library.operation.Operation;
import pl.evdedex.avanti.google.play.library.operation.OperationManager;
import pl.evdedex.avanti.google.play.library.operation.SignOut;
import pl.evdedex.avanti.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.avanti.google.play.model.Folio;
import pl.evdedex.avanti.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.avanti.google.play.persistence.UpgradeHelper;
import pl.evdedex.avanti.google.play.signal.collection.SignalingArrayList;
import pl.evdedex.avanti.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.avanti.google.play.utils.ActivityLifecycleService;
import pl.evdedex.avanti.google.play.utils.AlertUtils;
import pl.evdedex.avanti.google.play.utils.AssetUtils;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * The application's bindings: what Dagger cannot make itself, and every class fetched from or
 * injected through the graph.
 */
@Module(
	injects = {
		ActivityLifecycleService.class,
		AlertUtils.class,
		EntitlementService.class,
		ApplicationOpenHelper.class,
		UpgradeHelper.class,
		LibraryModel.class,
		OperationManager.class,
		LibraryUpdate.class,
		FolioDownload.class,
		FolioArchive.class,
		SignOut.class,
		LibraryViewModel.class,
		AssetUtils.class,
		BackgroundExecutor.class,
		LibraryApiMediator.class,
		ReadingApiMediator.class,
		FolioViewModel.class,
		ArticleParse.class,
		FolioPreviewProvider.class
	},
	staticInjections = {
		SignalingArrayList.class,
		SignalingHashMap.class,
		Operation.class,
		Folio.class
	}
)
public class ApplicationModule {
	// The application this module was built with; both the MainApplication binding and the Context
	// binding return this same instance.
	private final MainApplication _application;

	public ApplicationModule(MainApplication application) {
		_application = application;
	}

	@Provides
	MainApplication provideApplication() {
		return _application;
	}

	@Provides
	Context provideContext() {
		return _application;
	}

	// Makes AuthenticationProvider an alias for the entitlement service. The graph's
	// EntitlementService is annotated as a singleton, so sign-in checks, logout and the changed
	// signal all go through that one shared instance.
	@Provides
	AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
		return entitlementService;
	}
}
