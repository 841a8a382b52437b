package pl.evdedex.avanti.google.play.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation that produces instances for constructor
 * injections annotated with @{@code javax.inject.Inject}.
 *
 * The type has a default constructor that allows for injection of instances of this type without
 * needing to explicitly expose this type to the injector.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    // true marks AssetUtils as a singleton. Context is a constructor argument, so it is listed in
    // getBindings.
    super("pl.evdedex.avanti.google.play.utils.AssetUtils", "members/pl.evdedex.avanti.google.play.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    // Passes the resolved Context straight into the constructor.
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
