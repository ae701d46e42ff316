/*
 * Callbacks the IPTV presenter invokes on the main thread: banner content, category tabs, a
 * category's first channel page with its category, and further pages to append. Errors arrive
 * through BaseMvpView.
 */
package sapphire.player.screens.iptvservice.main

import java.util.ArrayList

import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.model.service.IpTvBannerData
import sapphire.player.model.service.IpTvCategory
import sapphire.player.screens.base.BaseMvpView

interface IpTvServiceView : BaseMvpView {

    fun viewMain(data: IpTvBannerData)

    fun viewTabs(categories: ArrayList<IpTvCategory>)

    fun viewCategoryChannels(item: ChannelsListData, cat: IpTvCategory)

    fun addChannels(items: ArrayList<IpTvChannel>)

}
