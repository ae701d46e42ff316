/*
 * Carries a single phone number stored as a Long rather than a String.
 */
package sapphire.player.model.user

data class FindUserByPhone(
    val phone: Long
)
