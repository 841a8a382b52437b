/*
 * Supplies ConfigurationApi instances to the Dagger graph. attach resolves DeviceUtils,
 * ExternalIntentHandler and the JsApiService members binding. getDependencies splits them into
 * constructor dependencies and member-injection dependencies. get calls the constructor with the
 * first two, in that order, and then injects inherited members.
 */
package pl.evdedex.avanti.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.avanti.google.play.utils.DeviceUtils;
import pl.evdedex.avanti.google.play.utils.ExternalIntentHandler;

/**
 * A binding for {@code ConfigurationApi}'s constructor.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false leaves the binding unscoped, since ConfigurationApi carries no @Singleton, so each get
    // returns a new instance.
    super("pl.evdedex.avanti.google.play.jsapi.ConfigurationApi", "members/pl.evdedex.avanti.google.play.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.ExternalIntentHandler", ConfigurationApi.class);
    // mustHaveInjections false tolerates a JsApiService with no injectable members; the members
    // key is used because only field injection into the superclass is wanted, not a new
    // JsApiService.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.avanti.google.play.jsapi.JsApiService", ConfigurationApi.class, /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }
}
