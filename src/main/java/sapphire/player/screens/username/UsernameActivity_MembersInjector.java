/*
 * Fills the factory field of an existing UsernameActivity: injectMembers gets a
 * UsernameViewModelFactory from factoryProvider and passes it to injectFactory, which assigns it.
 * The activity has no factory until this has run on it.
 */
package sapphire.player.screens.username;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UsernameActivity_MembersInjector implements MembersInjector<UsernameActivity> {
  private final Provider<UsernameViewModelFactory> factoryProvider;

  public UsernameActivity_MembersInjector(Provider<UsernameViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<UsernameActivity> create(
      Provider<UsernameViewModelFactory> factoryProvider) {
    return new UsernameActivity_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(UsernameActivity instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      UsernameActivity instance, UsernameViewModelFactory factory) {
    // Direct assignment needs the field to be visible from this package, and it replaces any
    // factory set before.
    instance.factory = factory;
  }
}
