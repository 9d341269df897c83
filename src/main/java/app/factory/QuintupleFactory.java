/*
 * Builds a Quintuple from five dependencies, each obtained from its own provider. get queries the
 * providers in declaration order (network, storage, settings, clock, cache) on every call. It
 * hands the results to provide, which passes them to the constructor in the same order. create and
 * the constructor only store the providers, so no dependency is resolved until get runs.
 */
package app.factory;

import app.core.Network;
import app.core.Settings;
import app.storage.Storage;

import app.inject.Factory;
import app.inject.Provider;

public final class QuintupleFactory implements Factory<Quintuple> {
  private final Provider<Network> firstProvider;

  private final Provider<Storage> secondProvider;

  private final Provider<Settings> thirdProvider;

  private final Provider<Clock> fourthProvider;

  private final Provider<Cache> fifthProvider;

  public QuintupleFactory(Provider<Network> firstProvider, Provider<Storage> secondProvider,
      Provider<Settings> thirdProvider, Provider<Clock> fourthProvider,
      Provider<Cache> fifthProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
    this.thirdProvider = thirdProvider;
    this.fourthProvider = fourthProvider;
    this.fifthProvider = fifthProvider;
  }

  public static QuintupleFactory create(Provider<Network> firstProvider,
      Provider<Storage> secondProvider, Provider<Settings> thirdProvider,
      Provider<Clock> fourthProvider, Provider<Cache> fifthProvider) {
    return new QuintupleFactory(firstProvider, secondProvider, thirdProvider, fourthProvider, fifthProvider);
  }

  public static Quintuple provide(Network i1, Storage i2,
      Settings i3, Clock i4, Cache i5) {
    return new Quintuple(i1, i2, i3, i4, i5);
  }

  @Override
  public Quintuple get() {
    // A new Quintuple is built on each call; nothing is cached here.
    return provide(firstProvider.get(), secondProvider.get(), thirdProvider.get(), fourthProvider.get(), fifthProvider.get());
  }
}
