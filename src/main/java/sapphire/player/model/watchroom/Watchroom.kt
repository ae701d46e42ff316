/*
 * Holds one watch room and converts it to and from JSON with Gson, using the serialized names to
 * map snake_case keys onto the fields. copyParams overwrites every field in place from another
 * room. Equality and hashing depend on the id alone.
 */
package sapphire.player.model.watchroom

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import sapphire.player.model.SocketLink
import sapphire.player.model.main.User
import sapphire.player.model.movie.MovieDetails

data class Watchroom(var id: Long = -1,
                     var image: String = "",
                     @SerializedName("start_time")
                     var startTime: Long = 0,
                     var status: String = "",
                     var author: User? = null,
                     var movie: MovieDetails? = null,
                     @SerializedName("socket_link")
                     var socketLink: SocketLink? = null,
                     var watchers: Array<User> = emptyArray(),
                     @SerializedName("watch_link")
                     var watchLink: String = "",
                     @SerializedName("room_link")
                     var roomLink: String = "",
                     @SerializedName("episode_id")
                     var episodeId: Long = -1) {

    companion object {
        /**
         * A null input is parsed as an empty object, which gives a room with the constructor
         * defaults, such as id -1 and empty strings.
         */
        fun fromJson(json: String?): Watchroom {
            return Gson().fromJson(json ?: "{}", Watchroom::class.java)
        }
    }

    fun toJson():String {
        return Gson().toJson(this)
    }

    // Rooms are identified by id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Watchroom) return false

        // Two rooms with the same id are equal even when their status, watchers or movie differ,
        // so an updated copy still matches the old one in sets and maps.
        if (id != other.id) return false

        return true
    }

    /**
     * Hashes only the id, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = id.hashCode()

    /**
     * Copies references, not contents, so author, movie, socketLink and the watchers array end up
     * shared with the source room.
     */
    fun copyParams(watchroom: Watchroom) {
        id = watchroom.id
        image = watchroom.image
        startTime = watchroom.startTime
        status = watchroom.status
        author = watchroom.author
        movie = watchroom.movie
        socketLink = watchroom.socketLink
        watchers = watchroom.watchers
        watchLink = watchroom.watchLink
        roomLink = watchroom.roomLink
        episodeId = watchroom.episodeId
    }

}
