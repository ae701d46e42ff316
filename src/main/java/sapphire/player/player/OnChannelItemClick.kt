/*
 * Declares the callback a channel list uses to report which channel was tapped.
 */
package sapphire.player.player

import sapphire.player.model.retrofit.iptv.IpTvChannel

interface OnChannelItemClick {

    fun onClickOnChannel(item: IpTvChannel)

}
