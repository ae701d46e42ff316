/*
 * Pairs a required url and mimeTypes string with an optional title, all mutable after
 * construction.
 */
package sapphire.player.model.movie

data class StreamUrl(
    var url:String,
    var title:String ="",
    var  mimeTypes:String
)
