/*
 * Fills the factory field of an existing WatchTogetherDialogFragment with a
 * PickFriendsDialogViewModelFactory: injectMembers takes one from the stored provider and hands it
 * to injectFactory, which assigns it. This fragment receives the same factory type as the
 * pick-friends dialog.
 */
package sapphire.player.screens.watchtogether;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WatchTogetherDialogFragment_MembersInjector
    implements MembersInjector<WatchTogetherDialogFragment> {
  private final Provider<PickFriendsDialogViewModelFactory> factoryProvider;

  public WatchTogetherDialogFragment_MembersInjector(
      Provider<PickFriendsDialogViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<WatchTogetherDialogFragment> create(
      Provider<PickFriendsDialogViewModelFactory> factoryProvider) {
    return new WatchTogetherDialogFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(WatchTogetherDialogFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      WatchTogetherDialogFragment instance, PickFriendsDialogViewModelFactory factory) {
    // Direct assignment needs the field to be visible from this package and replaces any earlier
    // value.
    instance.factory = factory;
  }
}
