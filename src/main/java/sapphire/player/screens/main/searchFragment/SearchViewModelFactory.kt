/*
 * Gives every ViewModel it creates the one injected NetworkService.
 */
package sapphire.player.screens.main.searchFragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.network.services.NetworkService

/**
 * Фабрика создания вьюмоделей
 */
class SearchViewModelFactory @Inject constructor(private val service: NetworkService) :
    ViewModelProvider.Factory {
    /**
     * Uses reflection to find a public constructor taking exactly one NetworkService. A ViewModel
     * class without one makes this throw NoSuchMethodException.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        modelClass.getConstructor(NetworkService::class.java).newInstance(service)
}
