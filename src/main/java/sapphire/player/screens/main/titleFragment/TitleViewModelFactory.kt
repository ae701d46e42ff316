/*
 * Builds view models by reflection through a public constructor that takes only NetworkService;
 * any other class makes getConstructor throw NoSuchMethodException.
 */
package sapphire.player.screens.main.titleFragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class TitleViewModelFactory @Inject constructor(
        private val networkService: NetworkService
) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(NetworkService::class.java).newInstance(networkService)
    }
}
