/*
 * Wraps a non-null ArrayList of MovieBlock objects under movie_blocks.
 */
package sapphire.player.model.retrofit.service

import java.util.ArrayList

import sapphire.player.model.movie.MovieBlock

class MovieBlocks(
    val movie_blocks: ArrayList<MovieBlock>
)
