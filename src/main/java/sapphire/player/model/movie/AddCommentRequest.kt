/*
 * Carries a comment's text with its movie id and page, all nullable.
 */
package sapphire.player.model.movie

class AddCommentRequest(
    var page: Int?,
    var movie_id: Long?,
    var text: String?)
