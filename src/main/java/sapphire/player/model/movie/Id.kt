/*
 * Wraps a single non-null Long identifier in a data class.
 */
package sapphire.player.model.movie

data class Id(
    val id: Long
)
