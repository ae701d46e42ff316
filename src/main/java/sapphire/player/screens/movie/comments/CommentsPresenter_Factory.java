/*
 * Creates CommentsPresenter objects on demand: get resolves a NetworkService through the held
 * provider, and newInstance forwards it to the presenter's constructor, so both paths build the
 * presenter the same way.
 */
package sapphire.player.screens.movie.comments;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class CommentsPresenter_Factory implements Factory<CommentsPresenter> {
  private final Provider<NetworkService> serviceProvider;

  public CommentsPresenter_Factory(Provider<NetworkService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public CommentsPresenter get() {
    return newInstance(serviceProvider.get());
  }

  public static CommentsPresenter_Factory create(Provider<NetworkService> serviceProvider) {
    return new CommentsPresenter_Factory(serviceProvider);
  }

  /**
   * Static so callers that already hold a NetworkService can build a presenter without going
   * through a provider.
   */
  public static CommentsPresenter newInstance(NetworkService service) {
    return new CommentsPresenter(service);
  }
}
