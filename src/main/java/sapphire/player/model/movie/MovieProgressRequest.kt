/*
 * Carries playback progress for one episode; the Gson annotations map each field to its snake_case
 * JSON key.
 */
package sapphire.player.model.movie

import com.google.gson.annotations.SerializedName

data class MovieProgressRequest(
    @SerializedName("episode_id")
    val episodeId: Long,
    @SerializedName("progress_time")
    val progressTime: Int,
    @SerializedName("movie_length")
    val movieLength: Int
)
