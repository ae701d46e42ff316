/*
 * Shows a two-column grid of movies matching a filter that arrives as JSON in the launching
 * intent, and fetches further pages as the user scrolls. initScreen decodes the filter, asks the
 * presenter for the first page and installs the scroll listener. The presenter answers through
 * showSearchResult, which builds a fresh adapter, and later through addMoreMovies, which appends
 * to it. The scroll listener, loadMore and the callbacks share isLoading, currentPage and
 * allSearchCount, so at most one next-page request is pending at a time.
 */
package sapphire.player.screens.block

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import sapphire.player.R
import sapphire.player.generals.App
import sapphire.player.model.movie.Movie
import sapphire.player.model.search.FilterObject
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.main.searchFragment.SearchResultAdapter
import sapphire.player.screens.movie.MoviePreviewActivity

class CategoryActivity : BaseMvpActivity<CategoryView, CategoryPresenter>(), CategoryView {
    private var searchResultadapter: SearchResultAdapter? = null
    private var currentKeyword: String? = null
    /**
     * Page number of the last request; the first load counts as page 1, so the first loadMore asks
     * for page 2.
     */
    private var currentPage = 1
    private var isLoading = false
    private var noSearch = true
    private var manager: GridLayoutManager? = null
    /**
     * Total result count reported with the first page; while it is 0 the scroll listener never
     * asks for more.
     */
    private var allSearchCount = 0
    private var filter: FilterObject? = null

    override fun createPresenter() = App.networkComponent.categoryPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        initScreen()
    }

    private fun initScreen(){
        val jsonObj = intent.getStringExtra("filter")
        // Gson returns null for a null string, so a missing extra leaves filter null and the
        // search goes out with no filter list.
        filter = Gson().fromJson(jsonObj, FilterObject::class.java)
        val categoryName = findViewById<TextView>(R.id.categoryName)
        categoryName.text = intent.getStringExtra("category_name")
        findViewById<ImageView>(R.id.backButton)?.setOnClickListener { finish() }
        // The first request carries no key and no page number; its answer arrives in
        // showSearchResult.
        presenter.searchFilms(null, filter?.filter)
        initPagination()
    }


    /**
     * Resets paging to page 1 and replaces the adapter instead of appending, so any earlier list
     * is dropped. A null movie list still stores the count and hides the spinner but leaves the
     * recycler untouched.
     */
    override fun showSearchResult(movies: ArrayList<Movie>?, key: String?, allCount: Int?) {
        allSearchCount = allCount ?: 0
        isLoading = false
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.GONE
        currentPage = 1
        noSearch = true
        if (movies != null){
            val recycler = findViewById<RecyclerView>(R.id.categoryRecycler)
            recycler.visibility = View.VISIBLE
            searchResultadapter = SearchResultAdapter()
            searchResultadapter?.setOnClickListener {
                startActivity(Intent(App.context, MoviePreviewActivity::class.java).apply {
                    // The preview screen receives the movie's id under this key.
                    putExtra("movie_link", it.id)
                })
            }
            searchResultadapter?.initData(movies)
            recycler.adapter = searchResultadapter
            // Attaches the grid that initPagination creates; the presenter delivers results later
            // on the main thread, so by then initScreen has finished and manager is set.
            recycler.layoutManager = manager
        }
    }

    private fun initPagination(){
        manager = GridLayoutManager(App.context, 2)
        findViewById<RecyclerView>(R.id.categoryRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Request the next page once the last item is visible and more results remain
                if (!isLoading){
                    if (allSearchCount != 0){
                        if (findViewById<RecyclerView>(R.id.categoryRecycler)?.adapter != null) {
                            val adapter: SearchResultAdapter =
                                findViewById<RecyclerView>(R.id.categoryRecycler)?.adapter as SearchResultAdapter
                            // The end is reached when the last visible position plus one equals
                            // the item count: with 20 items and position 19 visible, 19 + 1 = 20,
                            // and if allSearchCount is 45 then 20 < 45 and loadMore runs.
                            if (adapter.itemCount == this@CategoryActivity.manager!!.findLastVisibleItemPosition() + 1) {
                                if (adapter.itemCount < allSearchCount){
                                    loadMore()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    private fun loadMore(){
        // The page is raised before the request, and isLoading blocks repeat requests from further
        // scroll events until addMoreMovies or onError clears it.
        currentPage++
        isLoading = true
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.VISIBLE
        // The first search's filter list is sent again, so every page comes from the same result
        // set.
        presenter.loadMore(currentKeyword,currentPage, filter?.filter)
    }

    /**
     * Appends to the adapter built in showSearchResult; clearing isLoading lets the next scroll to
     * the end ask for the following page.
     */
    override fun addMoreMovies(movies: ArrayList<Movie>?) {
        isLoading = false
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.GONE
        searchResultadapter?.addData(movies)
    }

    /**
     * A failure of the first search arrives with isLoading false, so paging state stays as it is
     * and only the dialog is shown.
     */
    override fun onError(message: String) {
        // A failed next page stops loading and is asked again on the next scroll to the end.
        if (isLoading) {
            // Undoing loadMore's increment makes the retry ask for the same page instead of
            // skipping one.
            currentPage--
            isLoading = false
            findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.GONE
        }
        showErrorDialog(this, message)
    }

}
