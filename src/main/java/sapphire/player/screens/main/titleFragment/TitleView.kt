/*
 * Declares the callbacks the main page view model uses on its screen. It supplies an inflater and
 * parent for building blocks, addView for inserting them, and navigation handlers for taps on
 * movies, links, watchrooms and collections.
 */
package sapphire.player.screens.main.titleFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.search.FilterItem
import sapphire.player.model.user.UserProfile
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.screens.base.BaseMvpView

interface TitleView : BaseMvpView {

    fun onUserLoaded(data: UserProfile?)
    val inflater: LayoutInflater
    val parent: ViewGroup

    fun addView(view: View)
    fun addView(view: View, position: Int)
    fun onError(message: String?)

    fun onLinkClick(url: String)
    fun onWatchroomClick(watchroom: Watchroom)

    fun showAllCollections(collections: List<MoviesCollection>)

    /**
     * The title defaults to an empty string when a caller omits it.
     */
    fun showAllBlockInFilter(filter: ArrayList<FilterItem>, title: String = "")
    fun onCollectionClick(collection: MoviesCollection)
    fun onMovieClick(movieId: Long)
}
