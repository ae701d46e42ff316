/*
 * Shows a movie's comments in a list and fetches them one page at a time as the user scrolls to
 * the end. onCreate reads the movie id, sets up the adapter and scroll listener, then asks for the
 * first page. Each request raises page and sets loadingInProcess; the presenter's call to
 * addComments or showError clears it again. addComments keeps the total the server reports, and
 * the scroll listener compares it with the adapter size to decide whether more pages remain.
 */
package sapphire.player.screens.movie.comments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_comments.*
import sapphire.player.R
import sapphire.player.generals.App
import sapphire.player.model.movie.Comment
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog

class CommentsActivity : BaseMvpActivity<CommentsView, CommentsPresenter>(), CommentsView {
    override lateinit var progressView: View
    /**
     * Number of the last page requested; it starts at 0, so the first loadComments asks for page
     * 1.
     */
    var page = 0
    /**
     * Stays 0 until the first reply, and a null count from the server also sets 0, which stops any
     * further paging.
     */
    var allCount = 0
    var movieId = 0L
    var commentsAdapter: CommentsAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Set while a request is out, so repeated scroll events do not ask for the same page twice.
     */
    var loadingInProcess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        progressView = commentsProgress
        initId()
        initAdapter()
        initPaging()
        loadData(null)
    }

    private fun initAdapter() {
        commentsAdapter = CommentsAdapter()
        commentsRecycler.adapter = commentsAdapter
        layoutManager = LinearLayoutManager(this)
        commentsRecycler.layoutManager = layoutManager
    }

    private fun initPaging() {
        commentsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the last item is visible and more comments remain
                if (!loadingInProcess) {
                    // Adding 1 turns the zero-based position into a count: with 20 rows the last
                    // position is 19, giving 20, which equals itemCount.
                    val lastVisiblePos = layoutManager!!.findLastVisibleItemPosition() + 1
                    if (commentsAdapter != null && lastVisiblePos == commentsAdapter!!.itemCount) {
                        // For example, with 20 rows shown and allCount 45 the next page loads;
                        // once 45 rows are shown, loading stops.
                        if (commentsAdapter?.itemCount!! < allCount) {
                            loadComments()
                        }
                    }
                }
            }
        })
    }

    private fun initId() {
        // A missing extra gives 0L, and that value is sent to the presenter unchanged.
        movieId = intent.getLongExtra("movieId", 0L)
    }

    /**
     * Both arguments are ignored; every call asks for the next page.
     */
    override fun <T : Any?> loadData(data: T?, pullToRefresh: Boolean) {
        loadComments()
    }

    private fun loadComments() {
        page++
        loadingInProcess = true
        presenter.getComments(page, movieId)
    }

    override fun createPresenter(): CommentsPresenter {
        return App.networkComponent.commentsPresenter()
    }

    override fun addComments(comments: ArrayList<Comment>, allCount: Int?) {
        loadingInProcess = false
        this.allCount = allCount ?: 0
        commentsAdapter?.addData(comments)
    }

    override fun showError(message: String) {
        super.showError(message)
        // The failed page is asked again on the next scroll to the end.
        page--
        loadingInProcess = false
        showErrorDialog(this, message)
    }
}
