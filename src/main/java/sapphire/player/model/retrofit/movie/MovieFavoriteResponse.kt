/*
 * Holds two non-null integer fields, favorite_added and favorite_removed.
 */
package sapphire.player.model.retrofit.movie

class MovieFavoriteResponse(
    val favorite_added: Int,
    val favorite_removed: Int,
)
