/*
 * Holds a nullable hash and a non-null integer resend_time.
 */
package sapphire.player.model.retrofit.auth

data class SendNumberResponseData(
        val hash: String?,
        val resend_time: Int
)
