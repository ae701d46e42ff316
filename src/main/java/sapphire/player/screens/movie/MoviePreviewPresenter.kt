/*
 * Drives the movie preview screen. Each public method sends one NetworkService request wrapped in
 * BaseRequestData and reports the result to the attached MoviePreviewView. The RxJava calls run on
 * the io scheduler and deliver on the main thread. The watchroom call instead launches a coroutine
 * on Main that switches to IO for the request. Every view call goes through the nullable Mosby
 * view, so results that arrive while no view is attached are dropped.
 */
package sapphire.player.screens.movie

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.extensions.toMessage
import sapphire.player.generals.prefs
import sapphire.player.model.movie.AddCommentRequest
import sapphire.player.model.movie.Id
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.movie.MovieIdRequest
import sapphire.player.model.watchroom.WatchroomCreateRequestData
import sapphire.player.model.watchroom.WatchroomResponse
import sapphire.player.network.services.NetworkService
import timber.log.Timber

class MoviePreviewPresenter @Inject constructor(val service: NetworkService) :
    MvpBasePresenter<MoviePreviewView>() {


    fun loadMovieInfo(movieId: Long) {
        // Loading is shown on subscribe and content on terminate, so the content state returns
        // after success and failure alike.
        service.getMovieDetails(BaseRequestData(Id(movieId)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view?.showLoading() }
            .doOnTerminate { view?.showContent() }
            .subscribe({ data ->
                if (data.status == 200) {
                    // The progress period is saved only inside this branch. A 200 response without
                    // movie_detail therefore leaves the stored preference unchanged, while a
                    // missing progressSavePeriod stores 0.
                    if (data.data?.movie_detail != null) {
                        data.data?.movie_detail.let {
                            if (it != null) {
                                view?.initPreview(it)
                            }
                        }

                        /*Инициализация частоты обновления отправки данных о статусе просмотра фильма*/
                        prefs.sendMovieProgressPeriod=data.data?.progressSavePeriod ?: 0

                        Timber.d(prefs.sendMovieProgressPeriod.toString())
                    }

                } else {
                    // A non-200 status is reported with the server's own message, which may be
                    // null.
                    view?.onError(data.message)
                }
            }, {
                // Transport or parsing failures are turned into text by toMessage before reaching
                // the view.
                view?.onError(it.toMessage())
            })
    }


    /**
     * The view is told the movie is no longer a favorite only when favorite_removed equals 1. A
     * 200 response with any other value changes nothing on screen.
     */
    fun deleteMovieFromFavorite(id: Long) {
        service.deleteFromFavorites(BaseRequestData(MovieIdRequest(id)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.status == 200) {
                    if (data.data?.favorite_removed == 1) {
                        view?.favoriteAction(false)
                    }
                } else {
                    view?.onError(data.message)
                }
            }, {
                view?.onError(it.toMessage())
            })
    }

    /**
     * Mirrors deleteMovieFromFavorite: favoriteAction(true) fires only when favorite_added equals
     * 1.
     */
    fun addMovieToFavorite(id: Long) {
        service.addToFavorites(BaseRequestData(MovieIdRequest(id)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.status == 200) {
                    if (data.data?.favorite_added == 1) {
                        view?.favoriteAction(true)
                    }
                } else {
                    view?.onError(data.message)
                }
            }, {
                view?.onError(it.toMessage())
            })
    }

    /**
     * The request gets null as its first argument plus the possibly null movieId. Any 200 status
     * counts as success without reading the payload.
     */
    fun addComment(movieId: Long?, comment: String) {
        service.addComment(BaseRequestData(AddCommentRequest(null, movieId, comment)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.status == 200) {
                    view?.commentAdded()
                } else {
                    view?.onError(data.message)
                }
            }, {
                view?.onError(it.toMessage())
            })

    }

    fun loadWatchroom(movieId: Long, episodeId: Long?) {
        // Starting on Main lets the view calls below run on the UI thread, while createWatchroom
        // moves the network work elsewhere.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val data = createWatchroom(movieId, episodeId)

                // The whole response is handed over without a status check, unlike the RxJava
                // methods, so the view must inspect it.
                view?.onWatchRoomLoaded(data)

            } catch (e: Exception) {
                // Any exception from the request, including network failure, ends here instead of
                // crashing the coroutine.
                e.printStackTrace()
                view?.onError(e.toMessage())
            }
        }

    }

    private suspend fun createWatchroom(movieId: Long, episodeId: Long?): BaseResponseData<WatchroomResponse> {
        // withContext runs the request on the IO dispatcher and resumes the caller on Main with
        // its result.
        return withContext(Dispatchers.IO) {

            // Every watchroom created here is "private" and starts with an empty array.
            val data = BaseRequestData(WatchroomCreateRequestData(movieId, episodeId, "private", arrayOf()))

            service.createWatchroom(data)
        }
    }


}
