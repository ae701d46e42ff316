/*
 * Callbacks the presenter uses to deliver results to the screen: movie details, favorite state,
 * comment confirmation, watchroom response, and error messages that may be null.
 */
package sapphire.player.screens.movie

import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.watchroom.WatchroomResponse
import sapphire.player.screens.base.BaseMvpView

interface MoviePreviewView : BaseMvpView {

    fun initPreview(details: MovieDetails)

    fun favoriteAction(isFavorite: Boolean)

    fun onError(message: String?)

    fun commentAdded()

    fun onWatchRoomLoaded(result: BaseResponseData<WatchroomResponse>)
}
