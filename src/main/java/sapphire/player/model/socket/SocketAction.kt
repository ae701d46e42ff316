/*
 * Holds a socket playback command read through Gson; isStart checks action and isPaused checks
 * message, both ignoring case.
 */
package sapphire.player.model.socket

import com.google.gson.annotations.SerializedName

data class SocketAction(
        @SerializedName("watch_room_id")
        var watchroomId: Long?,

        var message: String?,

        var action: String?,

        var time: Long?
) {
    val isStart get() = action.equals("start", true)
    val isPaused get() = message.equals("pause", true)
}
