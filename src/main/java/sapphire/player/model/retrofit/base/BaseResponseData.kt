/*
 * Generic response envelope that pairs a payload with a message and a status code.
 */
package sapphire.player.model.retrofit.base

data class BaseResponseData <T>(
    val data: T,
    val message: String,
    val status: Int) {

    /**
     * Success means the status is in the inclusive range 200 to 299, so 299 passes and 300 fails.
     */
    fun isSuccess(): Boolean = 200 <= status && 299 >= status
}
