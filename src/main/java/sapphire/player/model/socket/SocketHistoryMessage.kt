/*
 * Describes one past chat message inside a chat event's lastMessages list, with snake_case JSON
 * names mapped for Gson; unlike SocketChat, its systemEvent and isAdmin flags are nullable.
 */
package sapphire.player.model.socket

import com.google.gson.annotations.SerializedName

data class SocketHistoryMessage(
        var message: String?,
        @SerializedName("user_name")
        var userName: String?,
        @SerializedName("avatar_url")
        var avatarUrl: String?,
        @SerializedName("system_event")
        var systemEvent: Boolean? = false,
        @SerializedName("is_admin")
        var isAdmin: Boolean? = false,
        @SerializedName("is_my_message")
        var isMyMessage: Boolean?)
