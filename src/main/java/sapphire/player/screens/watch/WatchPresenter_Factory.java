/*
 * Creates WatchPresenter objects for injection: get reads a NetworkService from serviceProvider
 * and newInstance hands it to the presenter's constructor.
 */
package sapphire.player.screens.watch;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class WatchPresenter_Factory implements Factory<WatchPresenter> {
  private final Provider<NetworkService> serviceProvider;

  public WatchPresenter_Factory(Provider<NetworkService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public WatchPresenter get() {
    // Resolution happens here on each request, so building this object does not require the
    // service to be available yet.
    return newInstance(serviceProvider.get());
  }

  public static WatchPresenter_Factory create(Provider<NetworkService> serviceProvider) {
    return new WatchPresenter_Factory(serviceProvider);
  }

  public static WatchPresenter newInstance(NetworkService service) {
    return new WatchPresenter(service);
  }
}
