/*
 * Supplies ServicePair objects that pair a Settings with a Session. Each get call asks both
 * providers in turn, settings first, and builds a new pair through provide. create only stores the
 * providers, so nothing is resolved before get.
 */
package app.factory;

import app.core.Settings;
import app.session.Session;

import app.inject.Factory;
import app.inject.Provider;

public final class ServicePairFactory implements Factory<ServicePair> {
  private final Provider<Settings> firstProvider;

  private final Provider<Session> secondProvider;

  public ServicePairFactory(Provider<Settings> firstProvider, Provider<Session> secondProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  public static ServicePairFactory create(Provider<Settings> firstProvider,
      Provider<Session> secondProvider) {
    return new ServicePairFactory(firstProvider, secondProvider);
  }

  public static ServicePair provide(Settings service1, Session service2) {
    return new ServicePair(service1, service2);
  }

  @Override
  public ServicePair get() {
    return provide(firstProvider.get(), secondProvider.get());
  }
}
