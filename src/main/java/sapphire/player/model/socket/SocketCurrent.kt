/*
 * Carries a playback time report; isTimeEvent matches message "time" exactly, with case.
 */
package sapphire.player.model.socket

import com.google.gson.annotations.SerializedName

data class SocketCurrent(
        @SerializedName("watch_room_id")
        var watchroomId: Long?,

        var message: String?,

        var time: Long?
) {

    val isTimeEvent get() = message == "time"
}
