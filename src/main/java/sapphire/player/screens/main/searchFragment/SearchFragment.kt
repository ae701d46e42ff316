/*
 * Runs the search screen. Typing loads hint suggestions, and an IME search action or a tapped hint
 * starts a search. Scrolling to the end of the results asks for the next page. Each view-model
 * LiveData observed in bind is handed to the view model's render methods together with this
 * fragment, which supplies the SearchView callbacks. The fields filter, filterUsed and
 * filterIsInitiated decide whether hint, search and page requests carry filter?.filter. isLoading
 * blocks overlapping search and page requests and is cleared by the result, page and error
 * callbacks.
 */
package sapphire.player.screens.main.searchFragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_search.view.*
import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.model.movie.Movie
import sapphire.player.model.search.FilterItem
import sapphire.player.model.search.FilterObject
import sapphire.player.screens.base.BaseFragment
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.main.searchFragment.filter.FilterActivity
import sapphire.player.screens.movie.MoviePreviewActivity

class SearchFragment : BaseFragment(R.layout.fragment_search), SearchView {

    private var currentLength = 0
    /**
     * Total result count of the last search. Zero, including a null count from showSearchResult,
     * turns off pagination in the scroll listener.
     */
    private var allSearchCount = 0
    /**
     * Set before a search or page request. Cleared in showSearchResult, addMoreMovies and onError,
     * so a failed request does not lock the screen.
     */
    private var isLoading: Boolean = false
    /**
     * Selects the branch taken in loadData; only initiateFilter sets it and only clearFilter
     * resets it.
     */
    private var filterIsInitiated = false

    private var searchResultadapter: SearchResultAdapter? = null
    /**
     * Reset to 1 on each new search; loadMore increments it before requesting, so the first extra
     * page asked for is 2.
     */
    private var currentPage = 1
    /**
     * While true, every text change clears the title and reloads tips. It is false only between
     * submitting a search and receiving its result.
     */
    private var noSearch = true

    /**
     * Keyword of the last result, reused by loadMore so paging follows the shown results rather
     * than the current input text.
     */
    private var currentKeyword: String? = null

    private var filterUsed = false
    /**
     * Replaced by setLoadedFilter, initiateFilter and the FilterActivity result, and serialized to
     * JSON when the filter screen opens.
     */
    private var filter: FilterObject? = FilterObject(null)

    override lateinit var progressView: View

    /**
     * Kept as a field so onDestroyView can remove the same instance it added.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                currentLength = it.length
                if (noSearch) {
                    // Clearing the title matters because showHints returns early while the title
                    // has text.
                    requireView().title.text = ""
                    loadTips(it.toString())
                }
                if (it.isNotEmpty()) {
                    requireView().clearText.show()
                } else {
                    requireView().clearText.gone()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    @Inject
    lateinit var factory: SearchViewModelFactory
    private val viewModel by lazy { ViewModelProvider(viewModelStore, factory).get(SearchViewModel::class.java) }

    init {
        // Injection runs at construction, so factory is set before the lazy viewModel is first
        // read in bind.
        App.networkComponent.inject(this)
    }

    /**
     * When non-empty it is shown in initScreen, and showHints then keeps hints hidden until the
     * title is cleared by typing or a search.
     */
    var titleText: String = ""

    override fun bind(savedInstanceState: Bundle?) {
        viewModel.searchLiveData.observe(viewLifecycleOwner, Observer { viewModel.renderSearch(it.second, it.first, this) })
        viewModel.moreLiveData.observe(viewLifecycleOwner, Observer { viewModel.renderMore(it, this) })
        viewModel.tipsLiveData.observe(viewLifecycleOwner, Observer { viewModel.renderTips(it, this) })
        viewModel.filterLiveData.observe(viewLifecycleOwner, Observer { viewModel.renderFilter(it, this) })
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer { if (it.second) requireView().searchProgress.show() else requireView().searchProgress.gone() })
        initScreen()
        loadData(null)
    }

    private fun initScreen() {
        initPagination()
        if (titleText.isNotEmpty()) {
            requireView().title.text = titleText
            requireView().title.show()
        }
        requireView().searchInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Searches need at least two characters; shorter input only shows a toast.
                if (requireView().searchInput.text.length >= 2) {
                    noSearch = false
                    requireView().title.text = ""
                    searchFilms(requireView().searchInput.text.toString())
                } else {
                    Toast.makeText(context, "В поиске должно быть хотя бы 2 символа!", Toast.LENGTH_SHORT).show()
                }
                // Returning true consumes the search action; other actions return false so default
                // editor handling continues.
                true
            } else false
        }
        requireView().searchInput.addTextChangedListener(textWatcher)
        requireView().clearText.setOnClickListener {
            // Setting empty text goes through textWatcher, which hides clearText and reloads tips
            // if noSearch is true.
            requireView().searchInput.setText("")
        }
    }

    override fun onDestroyView() {
        requireView().searchInput?.removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }

    /**
     * Empties the current hint list and resets the filter, but leaves filterUsed as it was, so
     * later requests still pass filter?.filter.
     */
    fun clearFilter() {
        view?.searchHints?.let { it.adapter?.let { (it as HintsAdapter).data = ArrayList() } }
        filter = FilterObject(null)
        filterIsInitiated = false
    }

    fun initiateFilter(filters: ArrayList<FilterItem>) {
        filter = FilterObject(filters)
        filterIsInitiated = true
        filterUsed = true
    }

    /**
     * On the first load it asks the view model for filter options and default tips. If
     * initiateFilter ran first, it searches the current input with that filter at once, wires the
     * filter button and tints its icon.
     */
    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {
        if (!filterIsInitiated) {
            viewModel.loadFilter(this)
            loadTips(null)
        } else {
            requestFilteredData()
            setLoadedFilter(filter)
            requireView().filterImage.setColorFilter(ContextCompat.getColor(context!!, R.color.blight_green))
        }
    }

    private fun loadTips(str: String?) {
        if (filterUsed) {
            viewModel.loadTips(str, filter?.filter, this)
        } else {
            viewModel.loadTips(str, null, this)
        }
    }

    override fun showHints(data: ArrayList<String>?) {
        requireView().searchProgress.gone()
        requireView().searchResults.gone()
        // Progress and results are hidden even when hints are suppressed by a visible title.
        if (requireView().title.text.isNotEmpty()) return
        requireView().searchHints.show()
        data?.let {
            requireView().searchHints.also { view ->
                view.adapter = HintsAdapter(it).apply {
                    this.setOnClickListener {
                        // Cleared before setText so the resulting text change does not start a
                        // tips request alongside the search.
                        noSearch = false
                        requireView().searchInput.setText(it)
                        searchFilms(it)
                    }
                }
                view.layoutManager = LinearLayoutManager(context)
            }
        }
    }

    private fun searchFilms(key: String) {
        // A second request while one is in flight, for example a repeated IME press, is dropped.
        if (!isLoading) {
            isLoading = true
            requireView().searchProgress.visibility = View.VISIBLE
            if (filterUsed) {
                viewModel.searchFilms(key, filter?.filter, this)
            } else {
                viewModel.searchFilms(key, null, this)
            }
        }
    }

    /**
     * The filter button is wired only here, after the filter has loaded. It opens FilterActivity
     * with request code 33, which onActivityResult matches.
     */
    override fun setLoadedFilter(data: FilterObject?) {
        filter = data
        requireView().filterProgress.gone()
        requireView().filterImage.show()
        requireView().filterButton.setOnClickListener {
            startActivityForResult(Intent(context, FilterActivity::class.java).apply {
                putExtra("filter", Gson().toJson(filter))
            }, 33)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The resultCode is not checked; any result carrying a newFilter extra replaces the
        // filter.
        if (requestCode == 33 && data != null && data.hasExtra("newFilter")) {
            filter = Gson().fromJson(data.getStringExtra("newFilter"), FilterObject::class.java)
            filterUsed = true
            requireView().filterImage.setColorFilter(ContextCompat.getColor(context!!, R.color.blight_green))
            requireView().searchHints.gone()
            requireView().searchProgress.show()
            // Searches the current input text with the new filter; unlike searchFilms this does
            // not check or set isLoading.
            requestFilteredData()
        }
    }

    private fun requestFilteredData() {
        viewModel.searchFilms(requireView().searchInput.text.toString(), filter?.filter, this)
    }

    override fun onError(message: String?) {
        isLoading = false
        context?.let { showErrorDialog(it, message) }
    }

    override fun showSearchResult(movies: ArrayList<Movie>?, keyWord: String?, allCount: Int?) {
        this.allSearchCount = allCount ?: 0
        isLoading = false
        requireView().searchProgress.visibility = View.GONE
        currentKeyword = keyWord
        currentPage = 1
        // Restored to true so that editing the query again brings back tips.
        noSearch = true
        movies?.let {
            requireView().searchHints.gone()
            requireView().searchResults.show()
            // Each search builds a fresh adapter, replacing earlier results; addMoreMovies appends
            // to this instance.
            searchResultadapter = SearchResultAdapter().apply {
                this.setOnClickListener {
                    startActivity(Intent(context, MoviePreviewActivity::class.java).apply {
                        putExtra("movie_link", it.id)
                    })
                }
            }
            searchResultadapter?.initData(it)
            requireView().searchResults.adapter = searchResultadapter
        }
    }

    private fun initPagination() {
        requireView().searchResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Request the next page once the last item is visible and more results remain
                if (!isLoading && allSearchCount != 0) {
                    requireView().searchResults?.let { rv ->
                        rv.adapter?.let {
                            it.apply {
                                // Fires when the last item is visible. Example: with 20 items and
                                // last visible position 19, 19 + 1 == 20, and if allSearchCount is
                                // 45 the next page loads. The cast requires a GridLayoutManager on
                                // searchResults.
                                if (this.itemCount == (rv.layoutManager as GridLayoutManager).findLastVisibleItemPosition() + 1) {
                                    if (this.itemCount < allSearchCount) {
                                        loadMore()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    private fun loadMore() {
        // Not rolled back if the request fails, so a retry scroll asks for the following page.
        currentPage++
        isLoading = true
        requireView().searchProgress.show()
        viewModel.loadMore(currentKeyword, currentPage, if (filterUsed) filter?.filter else null, this)
    }

    override fun addMoreMovies(movies: ArrayList<Movie>?) {
        isLoading = false
        requireView().searchProgress.gone()
        searchResultadapter?.addData(movies)
    }

}
