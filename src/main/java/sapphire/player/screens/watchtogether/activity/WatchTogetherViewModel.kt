/*
 * Keeps one Socket.IO connection to a watch-room chat server. Incoming "message" packets become
 * SocketEvent values on eventLiveData, and chat events also build a message history with an unread
 * counter. Playback and chat updates go out as JSON strings on the same "message" event.
 * initSocket must run first, because every send method does nothing while socket is null.
 * onCleared closes the connection, removes its listeners and sets socket back to null.
 */
package sapphire.player.screens.watchtogether.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.Transport
import io.socket.parser.Packet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import sapphire.player.generals.prefs
import sapphire.player.model.ChatServer
import sapphire.player.model.SocketLink
import sapphire.player.model.socket.SocketEvent
import sapphire.player.model.socket.SocketHistoryMessage
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.watchtogether.PickFriendsDialogViewModel
import timber.log.Timber

class WatchTogetherViewModel(networkService: NetworkService) : PickFriendsDialogViewModel(networkService) {

    /**
     * Null until initSocket and again after onCleared; each emit uses a safe call, so sends made
     * outside that window are dropped.
     */
    private var socket : Socket? = null

    var isAdmin : Boolean = false

    internal val gson : Gson by lazy {
        Gson()
    }

    val eventLiveData = MutableLiveData<SocketEvent>()
    val lastMessages = mutableListOf<SocketHistoryMessage>()
    val unreadCountLiveData = MutableLiveData<Int>()
    /**
     * The setter posts each change to unreadCountLiveData, so it can be set from the socket
     * thread; quick successive posts may reach observers only as the latest value.
     */
    var unreadCount : Int = 0
        set(value) {
            field = value
            unreadCountLiveData.postValue(value)
        }

    /**
     * Setup runs only while no socket exists, so a second call with other arguments changes
     * nothing. The isAdmin parameter only feeds the request header; the isAdmin property that
     * onCleared reads is not set here.
     */
    fun initSocket(socketLink: SocketLink, watchRoomId: Long, sendCurrent: Boolean = false, isAdmin: Boolean = false) {
        if(socket == null) {
            socket = createSocket(socketLink.chatServer)
            socket?.io()?.on("connect_error") { objects ->
                objects
                    .filterIsInstance<Exception>()
                    .forEach { it.printStackTrace() }
            }
            if(sendCurrent) {
                // Registered with once, so the current-time query goes out on the first open only,
                // not on reconnects.
                socket?.io()?.once("open") { sendCheckCurrent() }
            }
            // Parses only packets whose data is a JSONArray with the string "message" first and a
            // JSONObject second; every other packet is ignored.
            socket?.io()
                ?.on("packet") { objects ->
                    objects.firstOrNull()?.let { _data ->
                        (_data as? Packet<*>)?.let { packet ->
                            (packet.data as? JSONArray)
                                ?.takeIf { it.length() > 0 }
                                ?.let { array ->
                                    if (array[0] is String && array[0] == "message" && array.length() > 1) {
                                        (array[1] as? JSONObject)
                                            ?.also { Timber.d(it.toString()) }
                                            ?.let {
                                                val event = gson.fromJson(it.toString(), SocketEvent::class.java)
                                                // Setting the event and then null in one main-thread
                                                // step delivers it to current observers once and
                                                // leaves null behind, so observers must accept null
                                                // and a later observer gets no replay.
                                                viewModelScope.launch {
                                                    eventLiveData.value = event
                                                    eventLiveData.value = null
                                                }
                                                // A chat event with a non-empty lastMessages
                                                // replaces the whole history and sets unreadCount to
                                                // its size; otherwise its single message is appended
                                                // and the count grows by one. Example: a history of
                                                // 3 gives 3, and one more chat message gives 4.
                                                if(event.isChat) {
                                                    event.chat?.lastMessages?.takeIf { it.isNotEmpty() }?.let {
                                                        lastMessages.clear()
                                                        lastMessages.addAll(it.map { historyMessage ->
                                                            historyMessage.apply {
                                                                // Each history item is changed in place to carry the
                                                                // enclosing chat event's systemEvent and isAdmin,
                                                                // replacing its own values.
                                                                systemEvent = event.chat?.systemEvent
                                                                this.isAdmin = event.chat?.isAdmin
                                                            }
                                                        })
                                                        unreadCount = lastMessages.size
                                                    } ?: run {
                                                        lastMessages.add(
                                                            SocketHistoryMessage(
                                                                message = event.chat?.message,
                                                                userName = event.chat?.userName,
                                                                avatarUrl = event.chat?.avatarUrl,
                                                                systemEvent = event.chat?.systemEvent,
                                                                isAdmin = event.chat?.isAdmin,
                                                                isMyMessage = event.chat?.isMyMessage
                                                            )
                                                        )
                                                        unreadCount++
                                                    }

                                                }
                                            }
                                    }
                                }
                        }
                    }
                }
            socket?.io()
                ?.on("transport") { objects ->
                    val transport = objects[0] as Transport
                    // Authentication and room headers added to every transport request
                    transport.on("requestHeaders") { headers ->
                        (headers[0] as MutableMap<String, List<String>>)
                            .also {
                                // When no token is stored, an empty auth_key is still sent rather
                                // than leaving the header out.
                                it["auth_key"] = listOf(prefs.token ?: "")
                                it["watch_room_id"] = listOf(watchRoomId.toString())
                                if(isAdmin) {
                                    it["is_admin"] = listOf("True")
                                }
                            }
                    }
                }
            // Connects only after all listeners are attached, so the first open and the first
            // packets are not missed.
            socket?.connect()
        }
    }

    fun sendCheckCurrent() {
        // Replies to this query come back through the packet listener as a SocketEvent.
        socket?.emit("message", JSONObject().put("type", "current").put("message", "time").toString())
    }

    /**
     * While playing, only the position is reported as "current"; while paused, it sends the same
     * pause action that stop sends.
     */
    fun sendCurrent(current: Long, isPlaying: Boolean) {
        if(isPlaying) {
            socket?.emit("message", JSONObject().put("type", "current").put("time", current.toString()).toString())
        } else {
            socket?.emit("message", JSONObject().put("type", "action").put("message", "pause").put("time", current.toString()).toString())
        }
    }

    fun sendChatMessage(message: String) {
        socket?.emit("message", JSONObject().put("type", "chat").put("message", message).toString())
    }

    fun start(time: Long) {
        // Times are sent as strings, not numbers.
        socket?.emit("message", JSONObject().put("type", "action").put("message", "start").put("time", time.toString()).toString())
    }


    fun stop(time: Long) {
        socket?.emit("message", JSONObject().put("type", "action").put("message", "pause").put("time", time.toString()).toString())
    }

    private fun createSocket(chatServer: ChatServer): Socket = IO.socket(chatServer.toUrlString())

    override fun onCleared() {
        super.onCleared()
        // An admin leaving sends a pause at time 0 before the socket closes.
        if(isAdmin) {
            stop(0)
        }
        socket?.close()
        // Removes every listener on the socket and on its manager after closing it: IO keeps the
        // first manager of each server, and its handlers would keep this view model.
        socket?.off()
        socket?.io()?.off()
        socket = null
    }
}
