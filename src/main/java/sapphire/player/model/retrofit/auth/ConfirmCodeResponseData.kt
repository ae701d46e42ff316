/*
 * Holds a nullable auth_token that can be reassigned after construction.
 */
package sapphire.player.model.retrofit.auth

data class ConfirmCodeResponseData(
        var auth_token: String?
)
