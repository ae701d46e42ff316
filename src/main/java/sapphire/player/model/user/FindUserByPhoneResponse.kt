/*
 * Wraps exactly one non-null User object rather than a list or an optional result.
 */
package sapphire.player.model.user

import sapphire.player.model.main.User

data class FindUserByPhoneResponse(
    val user: User
)
