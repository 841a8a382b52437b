/*
 * Supplies DeviceApi instances to the Dagger graph. attach resolves DeviceUtils, NetworkUtils,
 * PurchasingServiceFactory and the JsApiService members binding. getDependencies reports the first
 * three as constructor dependencies and the last as a member-injection dependency. get passes the
 * three to the constructor in that order and then injects inherited members. attach must come
 * before get, because the binding fields are null until then.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.avanti.google.play.utils.DeviceUtils;
import pl.evdedex.avanti.google.play.utils.NetworkUtils;

/**
 * A binding for {@code DeviceApi}'s constructor.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true marks a singleton binding, in line with the @Singleton on DeviceApi.
    super("pl.evdedex.avanti.google.play.jsapi.DeviceApi", "members/pl.evdedex.avanti.google.play.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.JsApiService", DeviceApi.class, /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Each dependency is fetched through its own binding, so its scoping is decided there, not
    // here.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    // Only superclass members are injected here; DeviceApi's own dependencies come in through the
    // constructor.
    supertype.injectMembers(object);
  }
}
