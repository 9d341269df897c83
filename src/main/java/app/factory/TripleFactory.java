/*
 * Builds Triple instances from a session, a network and a lazy entry, each taken from its own
 * provider. get resolves them in that order on every call and passes them to provide. The third
 * provider yields a Lazy wrapper rather than an Entry, and get never calls into that wrapper.
 */
package app.factory;

import app.core.Network;
import app.lazy.Lazy;
import app.session.Session;

import app.inject.Factory;
import app.inject.Provider;

public final class TripleFactory implements Factory<Triple> {
  private final Provider<Session> firstProvider;

  private final Provider<Network> secondProvider;

  private final Provider<Lazy<Entry>> thirdProvider;

  public TripleFactory(Provider<Session> firstProvider, Provider<Network> secondProvider,
      Provider<Lazy<Entry>> thirdProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
    this.thirdProvider = thirdProvider;
  }

  public static TripleFactory create(Provider<Session> firstProvider,
      Provider<Network> secondProvider, Provider<Lazy<Entry>> thirdProvider) {
    return new TripleFactory(firstProvider, secondProvider, thirdProvider);
  }

  public static Triple provide(Session i1, Network i2,
      Lazy<Entry> i3) {
    return new Triple(i1, i2, i3);
  }

  @Override
  public Triple get() {
    return provide(firstProvider.get(), secondProvider.get(), thirdProvider.get());
  }
}
