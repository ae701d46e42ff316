/*
 * Holds one episode's details; every field except chosen may be null.
 */
package sapphire.player.model.movie

/**
 * chosen is the only mutable field, defaults to false and is part of equals and hashCode.
 */
data class Episode(
    val id: Long?,
    val number: Int?,
    val image: String?,
    val name: String?,
    val link: String?,
    val is_watched: Int?,
    val watched_percent: Int?,
    var chosen: Boolean = false
)
