/*
 * Fills the factory field of a SearchFragment as a Dagger MembersInjector. injectMembers asks the
 * stored provider for a SearchViewModelFactory on every call. The static injectFactory does only
 * the field write.
 */
package sapphire.player.screens.main.searchFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchFragment_MembersInjector implements MembersInjector<SearchFragment> {
  private final Provider<SearchViewModelFactory> factoryProvider;

  public SearchFragment_MembersInjector(Provider<SearchViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<SearchFragment> create(Provider<SearchViewModelFactory> factoryProvider) {
    return new SearchFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(SearchFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(SearchFragment instance, SearchViewModelFactory factory) {
    instance.factory = factory;
  }
}
