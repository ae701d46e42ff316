/*
 * Callbacks the collection presenter drives: an error message, the first movies with their total
 * count, and later pages to append.
 */
package sapphire.player.screens.collection

import com.hannesdorfmann.mosby3.mvp.MvpView
import java.util.ArrayList
import sapphire.player.model.movie.Movie

interface CollectionView : MvpView {

    fun onError(message: String?)

    fun showCollectionMovies(data: ArrayList<Movie>?, allCount: Int?)

    fun addMoreMovies(data: ArrayList<Movie>?)
}
