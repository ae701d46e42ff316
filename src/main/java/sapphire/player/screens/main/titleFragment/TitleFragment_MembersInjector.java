/*
 * Fills the factory field of a TitleFragment as a Dagger MembersInjector. injectMembers asks the
 * stored provider for a TitleViewModelFactory on every call. The static injectFactory does only
 * the field write.
 */
package sapphire.player.screens.main.titleFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TitleFragment_MembersInjector implements MembersInjector<TitleFragment> {
  private final Provider<TitleViewModelFactory> factoryProvider;

  public TitleFragment_MembersInjector(Provider<TitleViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<TitleFragment> create(Provider<TitleViewModelFactory> factoryProvider) {
    return new TitleFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(TitleFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(TitleFragment instance, TitleViewModelFactory factory) {
    instance.factory = factory;
  }
}
