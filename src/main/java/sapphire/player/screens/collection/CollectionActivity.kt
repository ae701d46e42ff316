/*
 * Shows the movies of one collection in a grid and fetches further pages as the user scrolls. The
 * collection id and title come from the intent; initScreen requests the first page,
 * showCollectionMovies installs a fresh adapter, and addMoreMovies appends later pages. The scroll
 * listener, loadMore and the callbacks share isLoading, currentPage and allSearchCount, so at most
 * one next-page request is pending at a time. The category layout and its view ids are reused, and
 * no layout manager is created here: the listener casts the recycler's own layout manager to
 * GridLayoutManager.
 */
package sapphire.player.screens.collection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.R
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.model.movie.Movie
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.main.searchFragment.SearchResultAdapter
import sapphire.player.screens.movie.MoviePreviewActivity

class CollectionActivity : BaseMvpActivity<CollectionView, CollectionPresenter>(), CollectionView {
    private var searchResultadapter: SearchResultAdapter? = null
    private var currentPage = 1
    private var isLoading = false
    private var noSearch = true
    /**
     * Total movie count from the first page; while it is 0, scrolling never requests more.
     */
    private var allSearchCount = 0

    private var collectionId: Long? = null

    override fun createPresenter() = App.networkComponent.collectionPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        initScreen()
    }

    private fun initScreen(){
        // A fixed fallback title is used when the intent has no name.
        findViewById<TextView>(R.id.categoryName).text = intent.getStringExtra("collection_name") ?: "Коллекция"
        // When the extra is absent, the default 0 becomes the id that the later requests send.
        collectionId = intent.getLongExtra("collection_id", 0)
        presenter.loadCollection(collectionId!!)

        findViewById<ImageView>(R.id.backButton)?.setOnClickListener { finish() }
        initPagination()
    }

    /**
     * Resets paging to page 1 and replaces the adapter instead of appending; a null list still
     * stores the count and hides the spinner but leaves the recycler as it was.
     */
    override fun showCollectionMovies(movies: ArrayList<Movie>?, allCount: Int?) {
        allSearchCount = allCount ?: 0
        isLoading = false
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.GONE
        currentPage = 1
        noSearch = true
        if (movies != null) {
            val recycler = findViewById<RecyclerView>(R.id.categoryRecycler)
            recycler.show()
            searchResultadapter = SearchResultAdapter()
            searchResultadapter?.setOnClickListener {
                startActivity(Intent(App.context, MoviePreviewActivity::class.java).apply {
                    putExtra("movie_link", it.id)
                })
            }
            searchResultadapter?.initData(movies)
            recycler.adapter = searchResultadapter
        }
    }

    private fun initPagination() {
        findViewById<RecyclerView>(R.id.categoryRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Request the next page once the last item is visible and more results remain
                if (!isLoading) {
                    if (allSearchCount != 0) {
                        if (findViewById<RecyclerView>(R.id.categoryRecycler)?.adapter != null) {
                            val adapter: SearchResultAdapter =
                                    findViewById<RecyclerView>(R.id.categoryRecycler)?.adapter as SearchResultAdapter
                            // With 30 items and last visible position 29, 29 + 1 = 30 marks the
                            // end, and if allSearchCount is 50 then 30 < 50 and loadMore runs.
                            if (adapter.itemCount == (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() + 1) {
                                if (adapter.itemCount < allSearchCount) {
                                    loadMore()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    private fun loadMore() {
        // The page is raised before the request, so the first extra page is 2; isLoading holds off
        // repeat requests until addMoreMovies or onError clears it.
        currentPage++
        isLoading = true
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.VISIBLE
        presenter.loadMore(collectionId!!, currentPage)
    }

    /**
     * Appends to the adapter from showCollectionMovies and clears isLoading so the next scroll to
     * the end can continue.
     */
    override fun addMoreMovies(movies: ArrayList<Movie>?) {
        isLoading = false
        findViewById<ProgressBar>(R.id.categoryProgress).visibility = View.GONE
        searchResultadapter?.addData(movies)
    }

    /**
     * A failure of the first load arrives with isLoading false, so only the dialog is shown.
     */
    override fun onError(message: String?) {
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
