/*
 * Holds nullable id, phone, name and image fields that can be changed after construction; unlike
 * FindUserByPhone, the phone is a String here.
 */
package sapphire.player.model.user

data class UserProfile(
    var id: Long?,
    var phone: String?,
    var name: String?,
    var image: String?
)
