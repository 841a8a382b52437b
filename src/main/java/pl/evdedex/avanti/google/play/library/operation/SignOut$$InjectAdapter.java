/*
 * Supplies Dagger with a way to create and fill SignOut instances through field injection. attach
 * resolves one binding per injected service, plus a members-only binding for the Operation
 * superclass. getDependencies reports all seven as member-injection dependencies. get builds a
 * SignOut and passes it to injectMembers, which copies each binding's value into the matching
 * field and then lets the Operation binding fill the inherited fields. attach has to run before
 * get or injectMembers, because every binding field is null until then.
 */
package pl.evdedex.avanti.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.auth.AuthenticationProvider;
import pl.evdedex.avanti.google.play.configuration.SettingsService;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.library.model.LibraryModel;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.utils.NetworkUtils;

/**
 * A binding for {@link SignOut}.
 *
 */
public final class SignOut$$InjectAdapter
    extends Binding<SignOut>
    implements Provider<SignOut>, MembersInjector<SignOut> {
    private Binding<AuthenticationProvider> _authenticationProvider;

    private Binding<EntitlementService> _entitlementService;

    private Binding<LibraryModel> _libraryModel;

    private Binding<NetworkUtils> _networkUtils;

    private Binding<PersistenceManager> _persistenceManager;

    private Binding<SettingsService> _settingsService;

    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter() {
        // The provide key is the class name and the members key carries the "members/" prefix.
        // false marks the binding as not a singleton, so each get call yields a new SignOut.
        // SignOut.class is recorded as the class that requires the binding.
        super("pl.evdedex.avanti.google.play.library.operation.SignOut",
            "members/pl.evdedex.avanti.google.play.library.operation.SignOut",
            false,
            SignOut.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider =
            (Binding<AuthenticationProvider>) linker
                .requestBinding("pl.evdedex.avanti.google.play.auth.AuthenticationProvider",
                    SignOut.class);
        _entitlementService =
            (Binding<EntitlementService>) linker
                .requestBinding("pl.evdedex.avanti.google.play.entitlement.EntitlementService",
                    SignOut.class);
        _libraryModel =
            (Binding<LibraryModel>) linker
                .requestBinding("pl.evdedex.avanti.google.play.library.model.LibraryModel",
                    SignOut.class);
        _networkUtils =
            (Binding<NetworkUtils>) linker
                .requestBinding("pl.evdedex.avanti.google.play.utils.NetworkUtils",
                    SignOut.class);
        _persistenceManager =
            (Binding<PersistenceManager>) linker
                .requestBinding("pl.evdedex.avanti.google.play.persistence.PersistenceManager",
                    SignOut.class);
        _settingsService =
            (Binding<SettingsService>) linker
                .requestBinding("pl.evdedex.avanti.google.play.configuration.SettingsService",
                    SignOut.class);
        // A members-only key injects just Operation's own fields on an existing object, never
        // constructs one. The false/true flags request it without demanding that Operation have
        // injectable members, and mark it as a library binding.
        supertype =
            (Binding<Operation>) linker
                .requestBinding("members/pl.evdedex.avanti.google.play.library.operation.Operation",
                    SignOut.class,
                    false,
                    true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {

        // Every dependency goes into injectMembersBindings and none into getBindings, because
        // SignOut is created with a no-argument constructor and receives everything through
        // fields.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOut get() {
        SignOut result =
            new SignOut();
        // The new instance has no services until injectMembers runs, so get must never return it
        // before this call.
        injectMembers(result);

        return result;
    }

    @Override
    public void injectMembers(SignOut object) {
        object._authenticationProvider =
            _authenticationProvider.get();
        object._entitlementService =
            _entitlementService.get();
        object._libraryModel =
            _libraryModel.get();
        object._networkUtils =
            _networkUtils.get();
        object._persistenceManager =
            _persistenceManager.get();
        object._settingsService =
            _settingsService.get();
        // SignOut's own fields are set first and the superclass's fields last.
        supertype.injectMembers(object);
    }
}
