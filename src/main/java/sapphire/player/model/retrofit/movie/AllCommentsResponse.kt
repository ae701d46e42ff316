/*
 * Holds one page of comments plus an optional page size and total count.
 */
package sapphire.player.model.retrofit.movie

import java.util.ArrayList

import sapphire.player.model.movie.Comment

class AllCommentsResponse(
    var page: Int,
    var page_size: Int?,
    var all_count: Int?,
    var comments: ArrayList<Comment>,
)
