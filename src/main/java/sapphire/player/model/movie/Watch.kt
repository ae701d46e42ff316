/*
 * Wraps one nullable link, so equality and hashing depend on that link alone.
 */
package sapphire.player.model.movie

data class Watch(
    val link:String?
)
