/*
 * Builds view models by reflection, calling a constructor that takes one NetworkService and
 * passing in the injected instance.
 */
package sapphire.player.screens.main.favoriteFragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class FavoriteViewModelFactory @Inject constructor(private val service: NetworkService) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class with no such constructor makes getConstructor throw NoSuchMethodException.
        return modelClass.getConstructor(NetworkService::class.java).newInstance(service)
    }
}
