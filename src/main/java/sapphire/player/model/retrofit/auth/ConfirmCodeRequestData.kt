/*
 * Pairs a code with a hash, both required non-null strings.
 */
package sapphire.player.model.retrofit.auth

data class ConfirmCodeRequestData(
        val code: String,
        val hash: String
)
