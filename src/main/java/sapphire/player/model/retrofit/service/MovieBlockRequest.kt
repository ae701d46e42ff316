/*
 * Pairs two nullable Long ids, service_id and movie_type_id, either of which may be null.
 */
package sapphire.player.model.retrofit.service

class MovieBlockRequest(
    var service_id: Long?,
    var movie_type_id: Long?,
)
