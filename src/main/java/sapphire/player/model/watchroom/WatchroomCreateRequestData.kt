/*
 * Request body for creating a watch room from a movie id, an optional episode id, a type and
 * watcher ids.
 */
package sapphire.player.model.watchroom

import com.google.gson.annotations.SerializedName

data class WatchroomCreateRequestData(@SerializedName("movie_id")
                                      var movieId: Long = -1,
                                      @SerializedName("episode_id")
                                      var episodeId: Long? = null,
                                      var type: String = "",
                                      var watchers: Array<Long> = emptyArray()) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WatchroomCreateRequestData) return false

        // Equality covers movieId and episodeId only, leaving out type and the watchers array.
        if (movieId != other.movieId) return false
        if (episodeId != other.episodeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = movieId.hashCode()
        // A null episodeId adds 0, so movieId 5 with no episode hashes to 31 * 5 = 155.
        result = 31 * result + (episodeId?.hashCode() ?: 0)
        return result
    }

}
