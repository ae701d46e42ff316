/*
 * Wraps one chat server, which Gson reads from the chat_server key.
 */
package sapphire.player.model

import com.google.gson.annotations.SerializedName

class SocketLink(@SerializedName("chat_server") var chatServer: ChatServer)
