/*
 * Creates view models by reflection, giving the requested class's one-argument NetworkService
 * constructor the injected instance.
 */
package sapphire.player.screens.watchtogether.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class WatchTogetherViewModelFactory @Inject constructor(
    private val networkService: NetworkService
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Throws NoSuchMethodException for a class without that public constructor.
        return modelClass.getConstructor(NetworkService::class.java).newInstance(networkService)
    }
}
