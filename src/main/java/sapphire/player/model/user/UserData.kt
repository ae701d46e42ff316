/*
 * Wraps a single UserProfile, which may be null.
 */
package sapphire.player.model.user

data class UserData(
    val profile: UserProfile?
)
