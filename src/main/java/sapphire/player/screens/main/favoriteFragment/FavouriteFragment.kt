/*
 * Hosts the favourites list and connects it to FavoriteViewModel, handing the view model this
 * fragment as its view. Loading starts on every resume and on every pull-to-refresh. Each LiveData
 * value is passed back to the matching render method together with this fragment. showFavorites
 * builds a fresh adapter whose remove taps go to viewModel.removeFilm, and favoriteDeleted drops
 * the row from whichever adapter is current.
 */
package sapphire.player.screens.main.favoriteFragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import javax.inject.Inject

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.model.movie.Movie
import sapphire.player.screens.base.BaseFragment
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.movie.MoviePreviewActivity

class FavouriteFragment : BaseFragment(R.layout.fragment_favourite), FavouriteView {
    @Inject
    lateinit var factory: FavoriteViewModelFactory
    private var favoriteAdapter: FavouriteAdapter? = null
    override lateinit var progressView: View
    /**
     * Lazy, so factory is already injected when the view model is first created; scoped to this
     * fragment's viewModelStore.
     */
    private val viewModel: FavoriteViewModel by lazy {
        ViewModelProvider(viewModelStore, factory).get(FavoriteViewModel::class.java)
    }

    /**
     * Runs at construction, before any lifecycle callback can touch factory or viewModel.
     */
    init {
        App.networkComponent.inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pull-to-refresh stops its spinner and loads the list again, under the list's own progress.
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            viewModel.loadFavourites(this)
        }
    }

    /**
     * Left empty: data reaches this screen through the observers set up in bind.
     */
    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {}

    /**
     * The observers are tied to viewLifecycleOwner, so they end with the view and are added again
     * for each new view.
     */
    override fun bind(savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        viewModel.favLiveData.observe(viewLifecycleOwner) {
            viewModel.renderFav(it, this)
        }
        viewModel.removeFavLiveData.observe(viewLifecycleOwner) {
            // Taken once: a new view of this reused tab must not remove the row again.
            it ?: return@observe
            viewModel.removeFavLiveData.value = null
            viewModel.renderRemoveFromFav(it.second, it.first, this)
        }
        // Only the pair's second value decides whether the progress bar is shown.
        viewModel.loadingLiveData.observe(viewLifecycleOwner) {
            if (it.second) {
                showProgress()
            } else {
                hideProgress()
            }
        }
    }

    /**
     * Does nothing until showFavorites has created an adapter.
     */
    override fun favoriteDeleted(position: Int) {
        favoriteAdapter?.removeFilm(position)
    }

    /**
     * A new adapter on each load means rows never pile up across reloads, even though addData
     * appends.
     */
    override fun showFavorites(movies: ArrayList<Movie>) {
        favoriteAdapter = FavouriteAdapter()
        favoriteAdapter?.addData(movies)

        favoriteAdapter?.setOnClickListener {
            val intent = Intent(context, MoviePreviewActivity::class.java)
            // The preview screen receives the movie id under the key movie_link.
            intent.putExtra("movie_link", it.id)
            startActivity(intent)
        }

        favoriteAdapter?.setOnRemoveListener {
            viewModel.removeFilm(it, this)
        }

        requireView().findViewById<RecyclerView>(R.id.favRecycler).adapter = favoriteAdapter
    }

    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    /**
     * Fetches the list again each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadFavourites(this)
    }

    /**
     * Null messages are dropped, and no dialog is shown while the fragment has no context.
     */
    override fun onError(message: String?) {
        if (message != null) {
            context?.apply {
                showErrorDialog(this, message)
            }
        }
    }
}
