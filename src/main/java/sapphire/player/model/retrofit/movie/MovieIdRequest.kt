/*
 * Carries a single non-null Long movie_id as its only field.
 */
package sapphire.player.model.retrofit.movie

class MovieIdRequest(
    val movie_id: Long
)
