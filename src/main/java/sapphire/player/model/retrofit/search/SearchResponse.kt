/*
 * Pairs a non-null Movie list with a nullable all_count integer.
 */
package sapphire.player.model.retrofit.search

import java.util.ArrayList

import sapphire.player.model.movie.Movie

class SearchResponse(
    val movies: ArrayList<Movie>,
    var all_count: Int?,
)
