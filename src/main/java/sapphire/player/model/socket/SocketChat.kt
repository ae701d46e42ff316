/*
 * Models one chat event from the socket, with snake_case JSON names mapped by annotations for
 * Gson; besides the message it can carry recent history and the current user count.
 */
package sapphire.player.model.socket

import com.google.gson.annotations.SerializedName

data class SocketChat(
        var watchroomId: Long?,
        var message: String?,
        @SerializedName("user_name")
        var userName: String?,
        @SerializedName("avatar_url")
        var avatarUrl: String?,
        @SerializedName("is_my_message")
        var isMyMessage: Boolean?,
        @SerializedName("system_event")
        var systemEvent: Boolean = false,
        @SerializedName("is_admin")
        var isAdmin: Boolean = false,
        @SerializedName("last_messages")
        var lastMessages: List<SocketHistoryMessage> = listOf(),
        @SerializedName("users_count")
        var usersCount: Int?
) {
    // Two chat entries are the same when room, text and author match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocketChat) return false
        // Avatar, flags, history and count are ignored, so the same text by one author in one room
        // counts as equal.
        if (watchroomId != other.watchroomId) return false
        if (message != other.message) return false
        return userName == other.userName
    }

    /**
     * Hashes only the three fields that equals compares, so equal entries share a hash; a null
     * field adds 0, and both methods must change together.
     */
    override fun hashCode(): Int {
        var result = watchroomId?.hashCode() ?: 0
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (userName?.hashCode() ?: 0)
        return result
    }
}
