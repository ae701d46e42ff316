/*
 * Carries one required, non-null name string that is set at construction.
 */
package sapphire.player.model.user

data class UpdateProfile(
    val name: String
)
