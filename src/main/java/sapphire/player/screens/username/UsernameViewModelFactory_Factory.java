/*
 * Produces UsernameViewModelFactory objects: get resolves a NetworkService from the stored
 * provider and newInstance passes it into the factory's constructor. The provider is consulted on
 * each get call, so nothing is resolved when this object is built.
 */
package sapphire.player.screens.username;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class UsernameViewModelFactory_Factory
    implements Factory<UsernameViewModelFactory> {
  private final Provider<NetworkService> networkServiceProvider;

  public UsernameViewModelFactory_Factory(Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public UsernameViewModelFactory get() {
    return newInstance(networkServiceProvider.get());
  }

  /**
   * Only stores the given provider; it is not read until get is called.
   */
  public static UsernameViewModelFactory_Factory create(
      Provider<NetworkService> networkServiceProvider) {
    return new UsernameViewModelFactory_Factory(networkServiceProvider);
  }

  public static UsernameViewModelFactory newInstance(NetworkService networkService) {
    return new UsernameViewModelFactory(networkService);
  }
}
