/*
 * Holds one block entry, which can carry movie fields directly or nest a Movie, collection,
 * author, start time and status.
 */
package sapphire.player.model.movie

import sapphire.player.model.main.User
import sapphire.player.model.service.Service

/**
 * As a plain class rather than a data class, equals and hashCode compare identity, and no copy or
 * field-based toString is generated.
 */
class MovieBlockItem(
    var id: Long?,
    var image: String?,
    var name: String?,
    var url_key: String?,
    var age_limit: Int?,
    var year: Int?,
    var is_free: String?,
    var is_new: String?,
    var description: String?,
    var service: Service?,
    var collection: MoviesCollection?,
    var start_time: Long?,
    var status: String?,
    var author: User?,
    var movie: Movie?
)
