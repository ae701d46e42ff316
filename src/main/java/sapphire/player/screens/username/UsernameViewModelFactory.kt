/*
 * Creates view models by reflection, passing the injected NetworkService to a public constructor
 * that takes only that type.
 */
package sapphire.player.screens.username

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class UsernameViewModelFactory @Inject constructor(private val networkService: NetworkService) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // If the requested class has no such constructor, getConstructor throws
        // NoSuchMethodException.
        return modelClass.getConstructor(NetworkService::class.java).newInstance(networkService)
    }
}
