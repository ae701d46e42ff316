/*
 * Callbacks that IpTvPlayerPresenter calls with loaded results; loading, content and showError
 * come from BaseMvpView, while doOnError is the error path used by the presenter's view-loading
 * and archive-URL requests.
 */
package sapphire.player.screens.iptvservice.channel

import sapphire.player.model.retrofit.ChannelData
import sapphire.player.model.retrofit.ProgramArchiveUrlResponse
import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.model.retrofit.iptv.ProgramsResponse
import sapphire.player.screens.base.BaseMvpView

interface IpTvPlayerView : BaseMvpView {
    fun viewChannels(channels: ChannelsListData)
    fun viewLoaded(channelData: ChannelData?)
    fun onProgramsLoaded(programs: ProgramsResponse, choseFirst: Boolean)
    fun programUrlLoaded(data: ProgramArchiveUrlResponse?, currentProgress: Int)
    fun favoriteAdded(channel: IpTvChannel)
    fun removeFromFavorites(channel: IpTvChannel)
    fun doOnError(message: String)
}
