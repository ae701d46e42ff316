/*
 * Holds a chat server's host, port and type, and builds an http URL from host and port.
 */
package sapphire.player.model

data class ChatServer(var host:String?, var port:Int?, var type:String?) {
    fun toUrlString() : String{
       return "http://${host}:${port}"
    }
}
