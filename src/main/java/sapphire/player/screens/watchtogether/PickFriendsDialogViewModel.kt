/*
 * Loads and publishes the data for a dialog that picks friends for a shared watch room. Each
 * public method starts a coroutine in viewModelScope and calls a private suspend helper, which
 * runs one NetworkService call on Dispatchers.IO. The method checks isSuccess on the response and
 * posts a Result to a LiveData field: success with the payload, or failure built from the response
 * message or from a caught exception. Adding or removing watchers is followed by a second request
 * that fetches the room again. Those two methods and loadChangeWatchroom all post to one shared
 * field. The list of invite apps is read from PackageManager rather than the network.
 */
package sapphire.player.screens.watchtogether

import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.extensions.removeNonDigits
import sapphire.player.model.main.User
import sapphire.player.model.movie.Id
import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.user.FindUserByPhone
import sapphire.player.model.user.FindUserData
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.model.watchroom.WatchroomChangeRequestData
import sapphire.player.model.watchroom.WatchroomChangeWatchersRequestData
import sapphire.player.model.watchroom.WatchroomCreateRequestData
import sapphire.player.network.services.NetworkService

/**
 * The LiveData fields are the only state. Their values are set after withContext returns to
 * viewModelScope's main dispatcher, which setValue requires.
 */
open class PickFriendsDialogViewModel(
    private val networkService: NetworkService
) : ViewModel() {

    /**
     * When the response carries no cowatchers, this receives a success holding an empty list, not
     * null.
     */
    val cowatchersLiveData = MutableLiveData<Result<List<User>?>>()
    val appInfoLiveData = MutableLiveData<List<WatchTogetherDialogFragment.AppInfo>>()
    /**
     * Both the name search and the phone search write here, so the request that finishes last
     * decides what observers see.
     */
    val usersLiveData = MutableLiveData<Result<List<User>?>>()
    /**
     * A successful response with no watchroom is posted as success(null), so observers must handle
     * a null payload.
     */
    val watchroomLiveData = MutableLiveData<Result<Watchroom?>>()
    val watchroomAndMovieLiveData = MutableLiveData<Result<Pair<Watchroom, MovieDetails>>>()
    /**
     * Change, add and remove all post here, so a value does not say which of the three operations
     * produced it.
     */
    val watchroomChangeLiveData = MutableLiveData<Result<Watchroom?>>()

    /**
     * Builds a text/plain ACTION_SEND intent that carries the store link, lists every activity
     * that can handle it, and wraps each ResolveInfo with its icon and label for display.
     */
    fun loadInviteApps(pm: PackageManager) {
        viewModelScope.launch {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "http://play.google.com/store/apps/details?id=uz.sapphire.playerlive"
            )
            sendIntent.type = "text/plain"

            // Loading icons and labels can be slow, so the query and mapping run on IO and only
            // the finished list is posted on the main thread.
            val appInfoList = withContext(Dispatchers.IO) {
                pm.queryIntentActivities(sendIntent, 0).map {
                    WatchTogetherDialogFragment.AppInfo(
                        it.loadIcon(pm),
                        it.loadLabel(pm).toString(),
                        it
                    )
                }
            }
            appInfoLiveData.value = appInfoList
        }
    }

    fun loadCowatchers() {
        viewModelScope.launch {
            try {
                val response = getCowatchers()

                if (response.isSuccess()) {
                    val cowatchers = response.data?.cowatchers ?: listOf()
                    cowatchersLiveData.value = Result.success(cowatchers)
                } else {
                    cowatchersLiveData.value = Result.failure(Exception(response.message))
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                cowatchersLiveData.value = Result.failure(exception)
            }
        }
    }

    fun loadUsersByName(name: String?) {
        // A null or empty query returns before any request, so observers keep the previous result.
        if (name.isNullOrEmpty()) return

        viewModelScope.launch {
            try {
                val response = findUsersByName(name)

                if (response.isSuccess()) {
                    val users = response.data?.users ?: listOf()
                    usersLiveData.value = Result.success(users)
                } else {
                    usersLiveData.value = Result.failure(Exception(response.message))
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                usersLiveData.value = Result.failure(exception)
            }
        }
    }

    fun loadUsersByPhone(phone: String?) {
        if (phone.isNullOrEmpty()) return

        viewModelScope.launch {
            try {
                // toLong throws NumberFormatException when the digit string is empty or exceeds
                // Long's range (more than 19 digits). The catch below posts that exception as a
                // failure.
                val phoneNumber = phone.removeNonDigits().toLong()
                val response = findUsersByPhone(phoneNumber)

                if (response.isSuccess()) {
                    val user = response.data?.user
                    // A successful response without a user posts nothing, so the previous list
                    // stays on screen and no empty result is shown.
                    user?.let {
                        usersLiveData.value = Result.success(listOf(it))
                    }
                } else {
                    usersLiveData.value = Result.failure(Exception(response.message))
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                usersLiveData.value = Result.failure(exception)
            }
        }
    }

    fun createWatchroom(request: WatchroomCreateRequestData) {
        viewModelScope.launch {
            try {
                val response = createWatchroomRequest(request)

                if (response.isSuccess()) {
                    val watchroom = response.data?.watchroom
                    watchroomLiveData.value = Result.success(watchroom)
                } else {
                    watchroomLiveData.value = Result.failure(Exception(response.message))
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                watchroomLiveData.value = Result.failure(exception)
            }
        }
    }

    fun loadChangeWatchroom(watchroomId: Long, privacy: String, episodeId: Long?) {
        viewModelScope.launch {
            try {
                val response = changeWatchroomRequest(
                    WatchroomChangeRequestData(
                        watchroomId = watchroomId,
                        type = privacy,
                        episodeId = episodeId
                    )
                )

                if (response.isSuccess()) {
                    // Unlike let, also runs its block even when the value is null, so a response
                    // with no watchroom still posts success(null).
                    response.data?.watchroom.also {
                        watchroomChangeLiveData.value = Result.success(it)
                    }
                } else {
                    watchroomChangeLiveData.value = Result.failure(Exception(response.message))
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                watchroomChangeLiveData.value = Result.failure(exception)
            }
        }
    }

    fun loadAddWatchers(watchroomId: Long, array: Array<Long>) {
        viewModelScope.launch {
            try {
                val addResponse = addWatchers(watchroomId, array)

                // After the server accepts the change, the room is fetched again so observers get
                // its updated state. The refetch's isSuccess is not checked: a missing watchroom
                // in that response becomes success(null).
                if (addResponse.isSuccess()) {
                    val response = getWatchroom(watchroomId)
                    val watchroom = response.data?.watchroom

                    watchroomChangeLiveData.value = Result.success(watchroom)
                } else {
                    watchroomChangeLiveData.value = Result.failure(Exception(addResponse.message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                watchroomChangeLiveData.value = Result.failure(e)
            }
        }
    }

    fun loadRemoveWatchers(watchroomId: Long, array: Array<Long>) {
        viewModelScope.launch {
            try {
                val removeResponse = removeWatchers(watchroomId, array)

                // Mirrors loadAddWatchers: the room is reloaded on success, and the refetch result
                // is posted without its own success check.
                if (removeResponse.isSuccess()) {
                    val response = getWatchroom(watchroomId)
                    val watchroom = response.data?.watchroom

                    watchroomChangeLiveData.value = Result.success(watchroom)
                } else {
                    watchroomChangeLiveData.value = Result.failure(Exception(removeResponse.message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                watchroomChangeLiveData.value = Result.failure(e)

            }
        }
    }

    fun loadWatchroomAndMovie(watchroomId: Long) {
        viewModelScope.launch {
            try {
                val watchroomResponse = getWatchroom(watchroomId)

                if (watchroomResponse.isSuccess()) {
                    // If the watchroom is missing, the coroutine ends here and posts nothing to
                    // the LiveData.
                    val watchroom = watchroomResponse.data?.watchroom ?: return@launch

                    // A missing movie id is requested as 0
                    val movieResponse = getMovie(watchroom.movie?.id ?: 0L)

                    // A failed movie response, or one with no movie_detail, posts nothing at all,
                    // not even a failure. Only the watchroom request reports errors.
                    if (movieResponse.isSuccess()) {
                        val movie = movieResponse.data?.movie_detail
                        movie?.let {
                            watchroomAndMovieLiveData.value = Result.success(Pair(watchroom, it))
                        }
                    }
                } else {
                    watchroomAndMovieLiveData.value =
                        Result.failure(Exception(watchroomResponse.message))
                }


            } catch (e: Exception) {
                e.printStackTrace()
                watchroomAndMovieLiveData.value = Result.failure(e)
            }
        }
    }

    /**
     * Each private helper wraps its arguments in BaseRequestData, switches to Dispatchers.IO for
     * the call, and returns the service's response type as its own.
     */
    private suspend fun getMovie(id: Long) = withContext(Dispatchers.IO) {
        networkService.getMovieDetailsCoroutine(BaseRequestData(params = Id(id)))
    }

    private suspend fun getWatchroom(watchroomId: Long) = withContext(Dispatchers.IO) {
        // The room lookup reuses the watchers request type and passes only the room id.
        networkService.getWatchroom(BaseRequestData(params = WatchroomChangeWatchersRequestData(watchroomId)))
    }

    private suspend fun addWatchers(
        watchroomId: Long,
        array: Array<Long>
    ) = withContext(Dispatchers.IO) {
        // addWatchers and removeWatchers send the same payload, the room id plus the array of user
        // ids. Only the service endpoint differs.
        networkService.watchroomAddWatchers(
            BaseRequestData(
                params = WatchroomChangeWatchersRequestData(
                    watchroomId = watchroomId,
                    watchers = array
                )
            )
        )
    }

    private suspend fun removeWatchers(watchroomId: Long, array: Array<Long>) =
        withContext(Dispatchers.IO) {
            networkService.watchroomRemoveWatchers(
                BaseRequestData(
                    params = WatchroomChangeWatchersRequestData(
                        watchroomId = watchroomId,
                        watchers = array
                    )
                )
            )
        }

    private suspend fun changeWatchroomRequest(request: WatchroomChangeRequestData) =
        withContext(Dispatchers.IO) {
            networkService.changeWatchroom(BaseRequestData(params = request))
        }

    private suspend fun createWatchroomRequest(request: WatchroomCreateRequestData) =
        withContext(Dispatchers.IO) {
            networkService.createWatchroom(BaseRequestData(params = request))
        }

    private suspend fun findUsersByName(name: String) = withContext(Dispatchers.IO) {
        networkService.getFindUserByName(BaseRequestData(params = FindUserData(name)))
    }

    private suspend fun findUsersByPhone(phone: Long) = withContext(Dispatchers.IO) {
        networkService.getFindUserByPhone(BaseRequestData(params = FindUserByPhone(phone)))
    }

    /**
     * This is the only request sent without a BaseRequestData wrapper or any parameters.
     */
    private suspend fun getCowatchers() = withContext(Dispatchers.IO) {
        networkService.getCowatchers()
    }

}
