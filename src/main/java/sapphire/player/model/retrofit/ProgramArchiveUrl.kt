/*
 * Nullable ids, time and URL strings; only the url_android fields are reassignable.
 */
package sapphire.player.model.retrofit

data class ProgramArchiveUrl(
    val cid: Long?,
    val pid: Long?,
    val time: Long?,
    val url: String?,
    var url_android: String?,
    var url_android_ts: String?
)
