/*
 * Runs the search screen's network calls and hands their results to a SearchView. Each load method
 * starts a coroutine in viewModelScope and calls NetworkService on the IO dispatcher. It then
 * posts the response to its own MutableLiveData. A matching render method takes a value from that
 * LiveData and routes it to the view: null is ignored, a response that is not a success goes to
 * onError with its message, and success data goes to a view method. A request exception is printed
 * and passed to view.onError instead of being posted. showLoading is called before the request and
 * hideLoading after it.
 */
package sapphire.player.screens.main.searchFragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.search.HintsResponse
import sapphire.player.model.retrofit.search.SearchRequest
import sapphire.player.model.retrofit.search.SearchResponse
import sapphire.player.model.search.FilterItem
import sapphire.player.model.search.FilterObject
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.base.BaseViewModel

class SearchViewModel(
    private val service: NetworkService
) : BaseViewModel() {

    /**
     * Holds the latest filter response. It is set only after withContext returns to
     * viewModelScope's main dispatcher, which is why it uses .value rather than postValue.
     */
    val filterLiveData = MutableLiveData<BaseResponseData<FilterObject>>()

    fun loadFilter(view: SearchView) {
        viewModelScope.launch {
            try {
                showLoading()
                val data = withContext(Dispatchers.IO) {
                    return@withContext service.loadFilterCoroutine()
                }
                filterLiveData.value = data
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed request sends nothing to filterLiveData, so renderFilter is not reached
                // for it and the error reaches the view only through this call.
                view.onError(e.toMessage())
            } finally {
                // Runs after success, failure or cancellation, so each showLoading is paired with
                // one hideLoading.
                hideLoading()
            }
        }
    }

    fun renderFilter(result: BaseResponseData<FilterObject>?, view: SearchView) {
        // A null value, such as a LiveData that has never been set, leaves the view unchanged.
        if (result == null) return
        if (!result.isSuccess()) {
            view.onError(result.message)
            return
        }
        view.setLoadedFilter(result.data)
    }

    val tipsLiveData = MutableLiveData<BaseResponseData<HintsResponse>>()

    /**
     * The first SearchRequest argument is null for hints. loadMore puts the page number in that
     * slot.
     */
    fun loadTips(str: String?, filter: ArrayList<FilterItem>?, view: SearchView) {
        viewModelScope.launch {
            try {
                showLoading()
                val data = withContext(Dispatchers.IO) {
                    return@withContext service.loadTipsCoroutine(
                        BaseRequestData(
                            SearchRequest(
                                null,
                                str,
                                filter
                            )
                        )
                    )
                }
                tipsLiveData.value = data
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    fun renderTips(result: BaseResponseData<HintsResponse>?, view: SearchView) {
        if (result == null) return
        if (!result.isSuccess()) {
            view.onError(result.message)
            return
        }
        // If the response carries no data, null is passed to showHints rather than an empty list.
        view.showHints(result.data?.list)
    }

    /**
     * The query key is paired with its response so renderSearch gets the key that produced these
     * results, not whatever the user has typed since.
     */
    val searchLiveData = MutableLiveData<Pair<String?, BaseResponseData<SearchResponse>>>()

    fun searchFilms(key: String?, filter: ArrayList<FilterItem>?, view: SearchView) {
        viewModelScope.launch {
            try {
                showLoading()
                val data = withContext(Dispatchers.IO) {
                    return@withContext service.searchCoroutine(
                        BaseRequestData(
                            SearchRequest(
                                null,
                                key,
                                filter
                            )
                        )
                    )
                }
                searchLiveData.value = Pair(key, data)
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    fun renderSearch(result: BaseResponseData<SearchResponse>?, key: String?, view: SearchView) {
        if (result == null) return
        if (!result.isSuccess()) {
            view.onError(result.message)
            return
        }
        // movies and all_count both come through as null when the success response has no data.
        view.showSearchResult(result.data?.movies, key, result.data?.all_count)

    }

    val moreLiveData = MutableLiveData<BaseResponseData<SearchResponse>>()

    /**
     * Uses the same search endpoint as searchFilms but sends the page number. Its results go to
     * moreLiveData, so they are appended through addMoreMovies instead of replacing the first
     * page.
     */
    fun loadMore(key: String?, page: Int, filter: ArrayList<FilterItem>?, view: SearchView) {
        viewModelScope.launch {
            try {
                showLoading()
                val data = withContext(Dispatchers.IO) {
                    return@withContext service.searchCoroutine(
                        BaseRequestData(
                            SearchRequest(
                                page,
                                key,
                                filter
                            )
                        )
                    )
                }
                moreLiveData.value = data
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    fun renderMore(result: BaseResponseData<SearchResponse>?, view: SearchView) {
        if (result == null) return
        if (!result.isSuccess()) {
            view.onError(result.message)
            return
        }
        // Unlike renderSearch, this passes neither the key nor the total count, only the next
        // movies.
        view.addMoreMovies(result.data?.movies)
    }
}
