/*
 * A value class carrying a single nullable name and nothing else.
 */
package sapphire.player.model.movie

data class SubtitreLangs(
    val name: String?
)
