/*
 * Fetches a collection's movies through NetworkService and hands the results to the attached
 * CollectionView. loadCollection asks for the first set without a page and passes on the total
 * count, while loadMore asks for a given page and only appends. Requests run on the io scheduler
 * and results arrive on the Android main thread.
 */
package sapphire.player.screens.collection

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.collections.CollectionRequest
import sapphire.player.network.services.NetworkService

class CollectionPresenter @Inject constructor(val networkService: NetworkService) : MvpBasePresenter<CollectionView>() {

    fun loadCollection(collectionId: Long) {
        // A null page in CollectionRequest marks the initial load. Success is judged by the status
        // field in the response body, so a body whose status is not 200 goes to onError with the
        // server's message.
        networkService
                .getCollection(BaseRequestData(CollectionRequest(collectionId, null)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    data ->
                    if (data.status == 200)
                        // view is null when no view is attached, and then the result is dropped. A
                        // missing data.data passes null movies and a null count on to the view.
                        view?.showCollectionMovies(data.data?.movies, data.data?.all_count)
                    else view?.onError(data.message)
                }, {
                    // Errors emitted by the request stream become text through toMessage before
                    // they reach the view.
                    error ->
                    view?.onError(error.toMessage())
                })
    }

    /**
     * Sends the same request as loadCollection but with a page number, so the view appends movies
     * and gets no total count.
     */
    fun loadMore(collectionId: Long, page: Int) {
        networkService
                .getCollection(BaseRequestData(CollectionRequest(collectionId, page)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    data ->
                    if (data.status == 200)
                        view?.addMoreMovies(data.data?.movies)
                    else view?.onError(data.message)
                }, {
                    error ->
                    view?.onError(error.toMessage())
                })
    }
}
