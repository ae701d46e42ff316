/*
 * Holds a collection's id, image and name in mutable, nullable fields; Serializable lets it travel
 * through Java serialization.
 */
package sapphire.player.model.movie

import java.io.Serializable

data class MoviesCollection (
    var id: Long?,
    var image: String?,
    var name: String?
):Serializable
