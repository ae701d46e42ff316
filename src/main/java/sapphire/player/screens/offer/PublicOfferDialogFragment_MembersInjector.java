/*
 * Sets the factory field on an existing PublicOfferDialogFragment: injectMembers fetches a
 * PublicOfferViewModelFactory from the stored provider and passes it to the static injectFactory,
 * which writes the field. The fragment must already be constructed, because this runs after
 * construction rather than through a constructor.
 */
package sapphire.player.screens.offer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PublicOfferDialogFragment_MembersInjector
    implements MembersInjector<PublicOfferDialogFragment> {
  private final Provider<PublicOfferViewModelFactory> factoryProvider;

  public PublicOfferDialogFragment_MembersInjector(
      Provider<PublicOfferViewModelFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<PublicOfferDialogFragment> create(
      Provider<PublicOfferViewModelFactory> factoryProvider) {
    return new PublicOfferDialogFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(PublicOfferDialogFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(
      PublicOfferDialogFragment instance, PublicOfferViewModelFactory factory) {
    // Writing the field directly needs factory to be non-private and visible from this package,
    // and any earlier value is overwritten.
    instance.factory = factory;
  }
}
