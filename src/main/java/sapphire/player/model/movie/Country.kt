/*
 * Pairs a country's nullable id with its nullable name, both read-only.
 */
package sapphire.player.model.movie

data class Country(
    val id:Long?,
    val name:String?
)
