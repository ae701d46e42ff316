/*
 * Holds one comment's id, text and text_time with its author; only user is non-null.
 */
package sapphire.player.model.movie

import sapphire.player.model.user.OtherUserData

data class Comment(
    val id: Long?,
    val text: String?,
    val text_time: Long?,
    val user: OtherUserData
)
