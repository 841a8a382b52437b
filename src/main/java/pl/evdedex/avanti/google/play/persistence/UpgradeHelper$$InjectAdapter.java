package pl.evdedex.avanti.google.play.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<UpgradeHelper>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new instances via the default constructor.
 * <li>Injecting fields annotated with {@literal @}{@code Inject}.
 * </ul>
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on UpgradeHelper.
    super("pl.evdedex.avanti.google.play.persistence.UpgradeHelper", "members/pl.evdedex.avanti.google.play.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match how the bindings are provided, or
    // linking fails.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.avanti.google.play.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are member-injected, and the default constructor takes none, so getBindings
    // stays empty.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a new, fully-injected instance of this binding's type.
   * {@linkplain Binding#attach(Linker) attach} must be
   * called prior to this method being called.
   */
  @Override
  public UpgradeHelper get() {
    UpgradeHelper instance = new UpgradeHelper();
    injectMembers(instance);
    return instance;
  }

  /**
   * Injects dependencies into the fields of {@code instance}.
   * Ignores the presence/absence of an injectable constructor.
   * {@linkplain Binding#attach(Linker) attach} must
   * be called prior to this method being called.
   */
  @Override
  public void injectMembers(UpgradeHelper instance) {
    instance._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    instance._entitlementService = _entitlementService.get();
    instance._fileUtils = _fileUtils.get();
    instance._backgroundExecutor = _backgroundExecutor.get();
  }

}
