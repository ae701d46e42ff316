/*
 * Sets the factory field on an existing WatchTogetherActivity: injectMembers fetches a
 * WatchTogetherViewModelFactory from the stored provider and passes it to the static
 * injectFactory, which writes the field. The activity has no factory until this has run on it.
 */
package sapphire.player.screens.watchtogether.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WatchTogetherActivity_MembersInjector
    implements MembersInjector<WatchTogetherActivity> {
  private final Provider<WatchTogetherViewModelFactory> factoryProvider;

  public WatchTogetherActivity_MembersInjector(
      Provider<WatchTogetherViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<WatchTogetherActivity> create(
      Provider<WatchTogetherViewModelFactory> factoryProvider) {
    return new WatchTogetherActivity_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(WatchTogetherActivity instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      WatchTogetherActivity instance, WatchTogetherViewModelFactory factory) {
    // The field must be non-private and reachable from this package; calling again overwrites the
    // previous factory.
    instance.factory = factory;
  }
}
