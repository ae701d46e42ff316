/*
 * Produces PickFriendsDialogViewModelFactory objects: get resolves the NetworkService through
 * networkServiceProvider and newInstance passes it to the constructor. The same view model factory
 * type is also what the watch-together dialog injector assigns to its fragment's field.
 */
package sapphire.player.screens.watchtogether;

import dagger.internal.Factory;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class PickFriendsDialogViewModelFactory_Factory
    implements Factory<PickFriendsDialogViewModelFactory> {
  private final Provider<NetworkService> networkServiceProvider;

  public PickFriendsDialogViewModelFactory_Factory(
      Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  /**
   * Queries the provider on each call, so the NetworkService is looked up when a factory is
   * requested, not when this object is created.
   */
  @Override
  public PickFriendsDialogViewModelFactory get() {
    return newInstance(networkServiceProvider.get());
  }

  public static PickFriendsDialogViewModelFactory_Factory create(
      Provider<NetworkService> networkServiceProvider) {
    return new PickFriendsDialogViewModelFactory_Factory(networkServiceProvider);
  }

  public static PickFriendsDialogViewModelFactory newInstance(NetworkService networkService) {
    return new PickFriendsDialogViewModelFactory(networkService);
  }
}
