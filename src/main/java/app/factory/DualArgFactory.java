/*
 * Factory for DualArg that takes one Item from each of its two providers on every get call, first
 * then second. It passes them in that order to the constructor, and provide does the same with
 * items supplied directly.
 */
package app.factory;

import app.inject.Factory;
import app.inject.Provider;

public final class DualArgFactory implements Factory<DualArg> {
  private final Provider<Item> firstProvider;

  private final Provider<Item> secondProvider;

  public DualArgFactory(Provider<Item> firstProvider, Provider<Item> secondProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  public static DualArgFactory create(Provider<Item> firstProvider,
      Provider<Item> secondProvider) {
    return new DualArgFactory(firstProvider, secondProvider);
  }

  public static DualArg provide(Item i1, Item i2) {
    return new DualArg(i1, i2);
  }

  @Override
  public DualArg get() {
    return provide(firstProvider.get(), secondProvider.get());
  }
}
