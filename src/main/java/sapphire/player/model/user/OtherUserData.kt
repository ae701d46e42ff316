/*
 * Groups an id, a name and an image; each one is nullable and read-only.
 */
package sapphire.player.model.user

data class OtherUserData(
    val id: Long?,
    val name: String?,
    val image: String?
)
