/*
 * Produces ServicePresenter objects for injection: get resolves the NetworkService through the
 * stored provider and newInstance passes it to the presenter's constructor. create and the public
 * constructor both just store the provider.
 */
package sapphire.player.screens.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class ServicePresenter_Factory implements Factory<ServicePresenter> {
  private final Provider<NetworkService> networkServiceProvider;

  public ServicePresenter_Factory(Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public ServicePresenter get() {
    return newInstance(networkServiceProvider.get());
  }

  public static ServicePresenter_Factory create(Provider<NetworkService> networkServiceProvider) {
    return new ServicePresenter_Factory(networkServiceProvider);
  }

  /**
   * Also usable directly when a NetworkService is already in hand and no provider is involved.
   */
  public static ServicePresenter newInstance(NetworkService networkService) {
    return new ServicePresenter(networkService);
  }
}
