/*
 * Fetches the public offer link on the IO dispatcher and posts the outcome to linkLiveData as a
 * Result.
 */
package sapphire.player.screens.offer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.network.services.NetworkService

class PublicOfferViewModel(
    private val networkService: NetworkService
) : ViewModel() {

    val linkLiveData = MutableLiveData<Result<String?>>()

    fun loadPublicOfferUrl() {
        viewModelScope.launch {
            try {
                // The launch runs on the main dispatcher, so value can be set directly, and an
                // exception from the IO block is rethrown here.
                linkLiveData.value = Result.success(getOfferLink())
            } catch (e: Exception) {
                e.printStackTrace()
                linkLiveData.value = Result.failure(e)
            }
        }
    }

    private suspend fun getOfferLink(): String? {
       return withContext(Dispatchers.IO) {
           networkService
               .getPublicOfferLink(BaseRequestData(Unit))
               .data?.link
       }
    }
}
