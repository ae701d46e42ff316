/*
 * Describes a banner by its type, images, name, link and an optional linked movie.
 */
package sapphire.player.model.movie

data class Banner(
    var id:Long?,
    var type:String?,
    var image:String?,
    var name:String?,
    var movie: Movie?,
    var bg_image:String?,
    var link:String?
) {
}
