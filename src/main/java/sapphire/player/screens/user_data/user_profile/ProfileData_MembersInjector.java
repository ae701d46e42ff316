/*
 * Injects a NetworkService into the networkService field of an already built ProfileData:
 * injectMembers reads the service from the provider and delegates to injectNetworkService, which
 * performs the assignment. Nothing is injected through a constructor, so the field stays unset
 * until injectMembers runs.
 */
package sapphire.player.screens.user_data.user_profile;

import dagger.MembersInjector;

import javax.inject.Provider;

import sapphire.player.network.services.NetworkService;

public final class ProfileData_MembersInjector implements MembersInjector<ProfileData> {
  private final Provider<NetworkService> networkServiceProvider;

  public ProfileData_MembersInjector(Provider<NetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<ProfileData> create(
      Provider<NetworkService> networkServiceProvider) {
    return new ProfileData_MembersInjector(networkServiceProvider);
  }

  @Override
  public void injectMembers(ProfileData instance) {
    injectNetworkService(instance, networkServiceProvider.get());
  }

  public static void injectNetworkService(ProfileData instance, NetworkService networkService) {
    // The field must be non-private and reachable from this package, and a second call replaces
    // the earlier service.
    instance.networkService = networkService;
  }
}
