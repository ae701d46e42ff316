/*
 * Fills the factory field of a FavouriteFragment as a Dagger MembersInjector. injectMembers takes
 * a FavoriteViewModelFactory from the stored provider on every call. The static injectFactory does
 * the plain field write and can be used without a provider.
 */
package sapphire.player.screens.main.favoriteFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FavouriteFragment_MembersInjector implements MembersInjector<FavouriteFragment> {
  private final Provider<FavoriteViewModelFactory> factoryProvider;

  public FavouriteFragment_MembersInjector(Provider<FavoriteViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<FavouriteFragment> create(Provider<FavoriteViewModelFactory> factoryProvider) {
    return new FavouriteFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(FavouriteFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(FavouriteFragment instance, FavoriteViewModelFactory factory) {
    instance.factory = factory;
  }
}
