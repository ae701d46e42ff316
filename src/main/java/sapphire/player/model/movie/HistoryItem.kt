/*
 * Ties one movie and one episode to a history entry with its creation time.
 */
package sapphire.player.model.movie

import com.google.gson.annotations.SerializedName

/**
 * Gson fills createTime from the JSON key create_time.
 */
data class HistoryItem(
    val id: Long,
    @SerializedName("create_time")
    val createTime: Long,
    val movie: MovieDetails,
    val episode: Episode
)
