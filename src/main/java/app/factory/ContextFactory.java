/*
 * Creates ContextComponent instances by wrapping the Context from the injected provider. get asks
 * the provider again on every call, and the static provide builds a component from a context given
 * directly.
 */
package app.factory;

import android.content.Context;

import app.inject.Factory;
import app.inject.Provider;

public final class ContextFactory implements Factory<ContextComponent> {
  private final Provider<Context> provider;

  public ContextFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  public static ContextFactory create(Provider<Context> provider) {
    return new ContextFactory(provider);
  }

  public static ContextComponent provide(Context context) {
    return new ContextComponent(context);
  }

  @Override
  public ContextComponent get() {
    return provide(provider.get());
  }
}
