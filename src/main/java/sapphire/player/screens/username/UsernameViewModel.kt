/*
 * Sends a name change to the server and publishes the outcome in profileLiveData as a Result. The
 * request runs on the IO dispatcher, and the value is set back in the view model scope on the main
 * thread. Observers get either the returned profile, which may be null, or a failure.
 */
package sapphire.player.screens.username

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.user.UpdateProfile
import sapphire.player.model.user.UserProfile
import sapphire.player.network.services.NetworkService

class UsernameViewModel constructor(private val networkService: NetworkService) : ViewModel() {

    val profileLiveData = MutableLiveData<Result<UserProfile?>>()

    fun changeName(name: String) {
        viewModelScope.launch {
            try {
                val data = updateProfile(name)
                // A reply that is not a success becomes a failure whose exception text is the
                // server's message.
                if (data.isSuccess())
                    profileLiveData.value = Result.success(data.data?.profile)
                else profileLiveData.value = Result.failure(Exception(data.message))
            } catch (e: Exception) {
                // Any thrown exception is also reported to observers as a failure instead of
                // ending the coroutine.
                e.printStackTrace()
                profileLiveData.value = Result.failure(e)
            }
        }

    }

    private suspend fun updateProfile(name: String) = withContext(Dispatchers.IO) {
        networkService.updateProfile(BaseRequestData(UpdateProfile(name)))
    }
}
