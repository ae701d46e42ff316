/*
 * Builds view models for the pick-friends dialog by reflection. It calls the requested class's
 * public constructor that takes a single NetworkService and passes it the injected service.
 */
package sapphire.player.screens.watchtogether

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

class PickFriendsDialogViewModelFactory @Inject constructor(
        private val networkService: NetworkService
) : ViewModelProvider.Factory {

    /**
     * A class without such a constructor makes getConstructor throw instead of returning.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(
                NetworkService::class.java).newInstance(networkService)
    }
}
