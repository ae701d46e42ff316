/*
 * Banner entry holding an id, a name and two image references, all nullable.
 */
package sapphire.player.model.retrofit.iptv

class IpTvBanner (
    var id: Long?,
    var name: String?,
    var bg_image: String?,
    var image: String?
)
