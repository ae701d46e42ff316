/*
 * Fetches one page of a movie's comments from NetworkService and passes the result to the attached
 * view. The request runs on the io scheduler and its result arrives on the main thread. The view
 * is null-checked at each step because it may be detached.
 */
package sapphire.player.screens.movie.comments

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sapphire.player.extensions.toMessage
import sapphire.player.model.movie.AddCommentRequest
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.network.services.NetworkService

class CommentsPresenter @Inject constructor(val service: NetworkService) : MvpBasePresenter<CommentsView>() {

    fun getComments(page: Int, movieId: Long) {
        // Page and movie id go into an AddCommentRequest with a null third field, wrapped in
        // BaseRequestData.
        service.getAllComments(BaseRequestData(AddCommentRequest(page, movieId, null))).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view?.showLoading() }
                .doOnTerminate { view?.showContent() }
                .subscribe({ data ->
                    if (data.status == 200)
                        // A 200 reply whose data is null calls neither addComments nor showError.
                        data.data?.let { view?.addComments(it.comments, it.all_count) }
                    else
                        view?.showError(data.message)
                }, { exception ->
                    view?.showError(exception.toMessage())
                })
    }
}
