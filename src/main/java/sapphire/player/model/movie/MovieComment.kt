/*
 * Holds a list of comments together with all_count, which may be null.
 */
package sapphire.player.model.movie

data class MovieComment(
    val all_count: Int?,
    val items: ArrayList<Comment>
)
