/*
 * Groups an optional IpTvBanner, a non-null is_subscribed integer, and nullable button and tab
 * texts.
 */
package sapphire.player.model.service

import sapphire.player.model.retrofit.iptv.IpTvBanner

class IpTvBannerData(
    var banner: IpTvBanner?,
    var is_subscribed: Int,
    var subscribe_btn_text: String?,

    var all_channels_tab_text: String?,
    var favorites_tab_text: String?,
)
