/*
 * Wraps a non-null ArrayList of Movie objects as the favorites list.
 */
package sapphire.player.model.retrofit.movie

import java.util.ArrayList

import sapphire.player.model.movie.Movie

class MovieFavorites(
    val movies: ArrayList<Movie>,
)
