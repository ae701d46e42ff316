/*
 * One socket message; each flag is true when its matching payload is non-null.
 */
package sapphire.player.model.socket

data class SocketEvent(
        var action: SocketAction?,
        var chat: SocketChat?,
        var current: SocketCurrent?
) {
    val isAction get() = action != null

    val isCurrent get() = current != null

    val isChat get() = chat != null
}
