/*
 * Builds WatchTogetherViewModelFactory objects: get resolves a NetworkService from
 * networkServiceProvider and newInstance passes it to the factory's constructor. The
 * watch-together activity injectors assign instances of this factory type to their activities.
 */
package sapphire.player.screens.watchtogether.activity;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class WatchTogetherViewModelFactory_Factory
    implements Factory<WatchTogetherViewModelFactory> {
  private final Provider<NetworkService> networkServiceProvider;

  public WatchTogetherViewModelFactory_Factory(
      Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public WatchTogetherViewModelFactory get() {
    // The provider is read on each call, so the service is resolved only when a factory is
    // requested, not when this object is built.
    return newInstance(networkServiceProvider.get());
  }

  public static WatchTogetherViewModelFactory_Factory create(
      Provider<NetworkService> networkServiceProvider) {
    return new WatchTogetherViewModelFactory_Factory(networkServiceProvider);
  }

  public static WatchTogetherViewModelFactory newInstance(NetworkService networkService) {
    return new WatchTogetherViewModelFactory(networkService);
  }
}
