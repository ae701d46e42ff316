/*
 * Holds one trailer's id, name, image and watch link, each of them nullable.
 */
package sapphire.player.model.movie

class MovieTrailer(
    val id: Long?,
    val name: String?,
    val image: String?,
    val watchlink: String?
)
