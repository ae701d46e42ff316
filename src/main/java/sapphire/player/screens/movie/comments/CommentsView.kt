/*
 * Callback the comments presenter uses for each loaded page and total count.
 */
package sapphire.player.screens.movie.comments

import sapphire.player.model.movie.Comment
import sapphire.player.screens.base.BaseMvpView

interface CommentsView : BaseMvpView {
    fun addComments(comments: ArrayList<Comment>, allCount: Int?)
}
