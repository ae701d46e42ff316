/*
 * Channel record with its current program and watch data; chosen defaults to false and
 * max_archive_duration defaults to 5.
 */
package sapphire.player.model.retrofit.iptv

import sapphire.player.model.retrofit.WatchData

class IpTvChannel(
    val id: Long?,
    val image: String?,
    val name: String?,
    val is_free: Int?,
    var current_program: Program?,
    var is_favorite: Int?,
    var chosen: Boolean = false,
    var max_archive_duration: Int = 5,
    var watchData: WatchData?
)
