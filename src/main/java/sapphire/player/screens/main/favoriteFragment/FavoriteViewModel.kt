/*
 * Loads the user's favorite movies and removes single entries through NetworkService, running each
 * request on the IO dispatcher inside viewModelScope between showLoading and hideLoading.
 * Responses go into two LiveData fields instead of straight to the view. The render methods take
 * such a value back and turn it into view calls. An exception from either request is printed and
 * sent to view.onError.
 */
package sapphire.player.screens.main.favoriteFragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.movie.MovieFavoriteResponse
import sapphire.player.model.retrofit.movie.MovieFavorites
import sapphire.player.model.retrofit.movie.MovieIdRequest
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.base.BaseViewModel

class FavoriteViewModel(private val service: NetworkService) : BaseViewModel() {
    /**
     * Holds the latest favorites response, which renderFav later turns into a list or an error.
     */
    val favLiveData = MutableLiveData<BaseResponseData<MovieFavorites>>()
    /**
     * Pairs the adapter position with the delete response so renderRemoveFromFav knows which row
     * to drop.
     */
    val removeFavLiveData = MutableLiveData<Pair<Int,BaseResponseData<MovieFavoriteResponse>>>()


    fun loadFavourites(view: FavouriteView) {
        viewModelScope.launch {
            try {
                showLoading()
                val result = withContext(Dispatchers.IO) {
                    service.loadFavoritesCoroutine()
                }
                // The launch runs on the main dispatcher of viewModelScope, so setting value
                // directly is allowed here.
                favLiveData.value = result
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                // Runs after both success and failure, so the loading state is always cleared.
                hideLoading()
            }
        }
    }

    fun renderFav(result: BaseResponseData<MovieFavorites>?, view: FavouriteView) {
        // A null result shows nothing, and a success without data no list; errors need no data.
        result?.let {
            when {
                result.isSuccess() -> result.data?.let { favs -> view.showFavorites(favs.movies) }
                // Checked only after success fails; a 403 shows a fixed login-required message
                // instead of the server message.
                result.status == 403 -> view.onError("Нужно авторизоваться")
                else -> view.onError(result.message)
            }
        }

    }

    fun removeFilm(removal: FavouriteAdapter.RemoveFilm, view: FavouriteView) {
        viewModelScope.launch {
            try {
                showLoading()
                val response = withContext(Dispatchers.IO) {
                    // A null movie id throws here, inside the try, so it ends up in view.onError.
                    val request = MovieIdRequest(movie_id = removal.movie.id!!)
                    service.deleteFromFavoritesCoroutine(BaseRequestData(params = request))
                }
                removeFavLiveData.value = removal.position to response
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    fun renderRemoveFromFav(
        result: BaseResponseData<MovieFavoriteResponse>?,
        position: Int,
        view: FavouriteView
    ) {
        result?.let {
            if (it.isSuccess()){
                result.data?.let {fav->
                    if (fav.favorite_removed == 1){
                        view.favoriteDeleted(position)
                    }
                }
            }else{
                view.onError(result.message)
            }
        }
    }

}
