/*
 * Builds ViewModels by reflection, passing the injected NetworkService to the requested class's
 * one-argument constructor.
 */
package sapphire.player.screens.offer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class PublicOfferViewModelFactory @Inject constructor(
    private val networkService: NetworkService
): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // If the class has no such constructor, getConstructor throws NoSuchMethodException.
        return modelClass.getConstructor(NetworkService::class.java).newInstance(networkService)
    }
}
