/*
 * Callbacks the favourites view model uses to drive the screen: showing the list, errors, row
 * removal and progress.
 */
package sapphire.player.screens.main.favoriteFragment

import sapphire.player.model.movie.Movie
import sapphire.player.screens.base.BaseMvpView

interface FavouriteView : BaseMvpView {
    fun showFavorites(movies: ArrayList<Movie>): Any
    fun onError(message: String?)
    fun favoriteDeleted(position: Int)
    fun showProgress()
    fun hideProgress()
}
