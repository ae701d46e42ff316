/*
 * Assigns a WatchTogetherViewModelFactory to the factory field of an existing
 * WatchTogetherUserActivity: injectMembers reads it from factoryProvider and delegates to
 * injectFactory. It uses the same factory type as the WatchTogetherActivity injector.
 */
package sapphire.player.screens.watchtogether.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WatchTogetherUserActivity_MembersInjector
    implements MembersInjector<WatchTogetherUserActivity> {
  private final Provider<WatchTogetherViewModelFactory> factoryProvider;

  public WatchTogetherUserActivity_MembersInjector(
      Provider<WatchTogetherViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<WatchTogetherUserActivity> create(
      Provider<WatchTogetherViewModelFactory> factoryProvider) {
    return new WatchTogetherUserActivity_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(WatchTogetherUserActivity instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      WatchTogetherUserActivity instance, WatchTogetherViewModelFactory factory) {
    // Direct field access requires the field to be visible from this package, and any factory set
    // earlier is replaced.
    instance.factory = factory;
  }
}
