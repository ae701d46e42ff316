/*
 * Sets the networkService field of a PlayerFirebaseMessagingService as a Dagger MembersInjector.
 * create or the constructor keeps a Provider. injectMembers asks that provider for a
 * NetworkService on every call and hands it to the static injectNetworkService, which does the
 * plain field write and can also be called directly.
 */
package sapphire.player.fcm;

import dagger.MembersInjector;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class PlayerFirebaseMessagingService_MembersInjector implements MembersInjector<PlayerFirebaseMessagingService> {
  private final Provider<NetworkService> networkServiceProvider;

  public PlayerFirebaseMessagingService_MembersInjector(Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<PlayerFirebaseMessagingService> create(Provider<NetworkService> networkServiceProvider) {
    return new PlayerFirebaseMessagingService_MembersInjector(networkServiceProvider);
  }

  @Override
  public void injectMembers(PlayerFirebaseMessagingService instance) {
    injectNetworkService(instance, networkServiceProvider.get());
  }

  public static void injectNetworkService(PlayerFirebaseMessagingService instance, NetworkService networkService) {
    instance.networkService = networkService;
  }
}
