/*
 * Immutable record of a person's id, name, image and post, each of which may be null.
 */
package sapphire.player.model.movie

data class PersonData (
    val id:Long?,
    val name:String?,
    val image:String?,
    val post:String?
)
