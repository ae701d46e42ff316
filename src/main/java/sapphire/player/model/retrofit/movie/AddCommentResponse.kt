/*
 * Holds one non-null Comment object under the property comments.
 */
package sapphire.player.model.retrofit.movie

import sapphire.player.model.movie.Comment

class AddCommentResponse(
    var comments: Comment,
)
