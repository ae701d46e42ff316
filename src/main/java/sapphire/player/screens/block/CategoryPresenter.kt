/*
 * Runs the category screen's search requests on an io thread and delivers the results to the
 * attached view on the main thread. searchFilms asks for the first page and hands the movies and
 * total count to showSearchResult; loadMore asks for a given page and hands only the movies to
 * addMoreMovies. A response whose status is not 200 reports its message to onError, and a stream
 * error reaches onError as text from toMessage. Every view call is a safe call, so a result that
 * arrives after the view detaches is dropped.
 */
package sapphire.player.screens.block

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.search.SearchRequest
import sapphire.player.model.search.FilterItem
import sapphire.player.network.services.NetworkService

class CategoryPresenter @Inject constructor(val networkService: NetworkService) :
    MvpBasePresenter<CategoryView>(){

    fun searchFilms(key: String?, filter:ArrayList<FilterItem>?) {
        // The page slot is left null here, while loadMore fills it with the page number.
        networkService.search(BaseRequestData(SearchRequest(null, key, filter)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (result.status == 200) {
                        // The key is passed back to the view along with the movies and the total
                        // count.
                        view?.showSearchResult(
                            result.data?.movies,
                            key,
                            result.data?.all_count
                        )
                    } else view?.onError(result.message)
                },
                { error ->
                    view?.onError(error.toMessage())
                }
            )
    }

    fun loadMore(key: String?, page: Int, filter:ArrayList<FilterItem>?) {
        networkService.search(BaseRequestData(SearchRequest(page, key, filter)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (result.status == 200) {
                        view?.addMoreMovies(result.data?.movies)
                    } else view?.onError(result.message)
                },
                { error -> view?.onError(error.toMessage()) }
            )
    }

    fun loadCategory(){

    }
}
