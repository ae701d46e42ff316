/*
 * Supplies MoviePreviewPresenter objects to the dependency-injection graph: get asks the stored
 * provider for a NetworkService and passes it to newInstance, which calls the presenter's
 * constructor with that service.
 */
package sapphire.player.screens.movie;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class MoviePreviewPresenter_Factory implements Factory<MoviePreviewPresenter> {
  private final Provider<NetworkService> serviceProvider;

  public MoviePreviewPresenter_Factory(Provider<NetworkService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public MoviePreviewPresenter get() {
    // The provider is queried on each call rather than in the constructor, so the service is
    // resolved only when a presenter is requested.
    return newInstance(serviceProvider.get());
  }

  public static MoviePreviewPresenter_Factory create(Provider<NetworkService> serviceProvider) {
    return new MoviePreviewPresenter_Factory(serviceProvider);
  }

  public static MoviePreviewPresenter newInstance(NetworkService service) {
    return new MoviePreviewPresenter(service);
  }
}
