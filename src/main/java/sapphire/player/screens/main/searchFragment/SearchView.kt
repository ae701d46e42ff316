/*
 * Lets the presenter push search state to the screen: hints, a first page of results with keyword
 * and total count, further pages, a loaded filter, and errors.
 */
package sapphire.player.screens.main.searchFragment

import sapphire.player.model.movie.Movie
import sapphire.player.model.search.FilterObject
import sapphire.player.screens.base.BaseMvpView

interface SearchView : BaseMvpView {

    fun showHints(data : ArrayList<String>?)

    fun showSearchResult(movies: ArrayList<Movie>?, keyWord : String?,  allCount: Int?)

    fun addMoreMovies(movies: ArrayList<Movie>?)

    fun setLoadedFilter(data : FilterObject?)

    fun onError(message: String?)
}
