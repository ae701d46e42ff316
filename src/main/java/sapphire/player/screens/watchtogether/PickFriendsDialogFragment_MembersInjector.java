/*
 * Sets the factory field on an existing PickFriendsDialogFragment: injectMembers obtains a
 * PickFriendsDialogViewModelFactory from the stored provider and delegates to the static
 * injectFactory, which assigns it. The fragment must be constructed first, since nothing here
 * creates it.
 */
package sapphire.player.screens.watchtogether;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PickFriendsDialogFragment_MembersInjector
    implements MembersInjector<PickFriendsDialogFragment> {
  private final Provider<PickFriendsDialogViewModelFactory> factoryProvider;

  public PickFriendsDialogFragment_MembersInjector(
      Provider<PickFriendsDialogViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<PickFriendsDialogFragment> create(
      Provider<PickFriendsDialogViewModelFactory> factoryProvider) {
    return new PickFriendsDialogFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(PickFriendsDialogFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      PickFriendsDialogFragment instance, PickFriendsDialogViewModelFactory factory) {
    // The field has to be non-private and visible from this package; a repeated call overwrites
    // the factory held before.
    instance.factory = factory;
  }
}
