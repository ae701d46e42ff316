/*
 * Callbacks through which CategoryPresenter reports the first page with its total, later pages and
 * failures.
 */
package sapphire.player.screens.block

import com.hannesdorfmann.mosby3.mvp.MvpView
import sapphire.player.model.movie.Movie

interface CategoryView : MvpView {
    fun onError(message: String)
    fun showSearchResult(movies: ArrayList<Movie>?, key: String?, allCount: Int?)
    fun addMoreMovies(movies: ArrayList<Movie>?)
}
