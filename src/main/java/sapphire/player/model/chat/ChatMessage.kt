/*
 * Holds one chat message with its sender's name and avatar; isAdmin defaults to false.
 */
package sapphire.player.model.chat

data class ChatMessage(
        val message: String?,
        val userName: String?,
        val avatarUrl: String?,
        val isAdmin: Boolean = false,
)
