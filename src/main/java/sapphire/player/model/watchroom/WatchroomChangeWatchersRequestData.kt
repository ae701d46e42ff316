/*
 * Request body that pairs a watch room id with a list of watcher ids.
 */
package sapphire.player.model.watchroom

import com.google.gson.annotations.SerializedName

data class WatchroomChangeWatchersRequestData(@SerializedName("watchroom_id")
                                          var watchroomId: Long = -1,
                                          var watchers: Array<Long> = emptyArray()) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WatchroomChangeWatchersRequestData) return false

        // Only watchroomId is compared, so two requests for the same room are equal whatever their
        // watcher arrays hold.
        if (watchroomId != other.watchroomId) return false

        return true
    }

    override fun hashCode(): Int = watchroomId.hashCode()
}
