/*
 * Builds PublicOfferViewModelFactory instances: get pulls a NetworkService from
 * networkServiceProvider and hands it to newInstance, which invokes the factory's constructor. The
 * provider is read on each get call, not when this object is created.
 */
package sapphire.player.screens.offer;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class PublicOfferViewModelFactory_Factory
    implements Factory<PublicOfferViewModelFactory> {
  private final Provider<NetworkService> networkServiceProvider;

  public PublicOfferViewModelFactory_Factory(Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public PublicOfferViewModelFactory get() {
    return newInstance(networkServiceProvider.get());
  }

  /**
   * Wraps the given provider without reading it, so no NetworkService is resolved until get runs.
   */
  public static PublicOfferViewModelFactory_Factory create(
      Provider<NetworkService> networkServiceProvider) {
    return new PublicOfferViewModelFactory_Factory(networkServiceProvider);
  }

  public static PublicOfferViewModelFactory newInstance(NetworkService networkService) {
    return new PublicOfferViewModelFactory(networkService);
  }
}
