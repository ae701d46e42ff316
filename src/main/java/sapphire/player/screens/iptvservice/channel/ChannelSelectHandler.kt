/*
 * Handles a tap on a channel. If no favorite is being added and the channel is not already
 * current, it moves the chosen flag to the tapped channel in the activity's list, refreshes the
 * rows it changed, and then tells the activity to switch.
 */
package sapphire.player.screens.iptvservice.channel

import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.screens.iptvservice.channel.channels.ChannelsScreenAdapter

internal class ChannelSelectHandler(private val adapter: ChannelsScreenAdapter,
                                     private val activity: IpTvPlayerActivity) : (IpTvChannel) -> Unit {
    override fun invoke(channel: IpTvChannel) {
        if (!activity.favoriteAdding && channel.id != activity.currentChannelId) {
            // One pass sets the flag on the matching id and clears it on any row still marked, and
            // only rows whose flag changes are refreshed.
            activity.channelsScreenAdapter?.data?.withIndex()?.forEach { z ->
                if (z.value.id == channel.id) {
                    z.value.chosen = true
                    activity.channelsScreenAdapter?.notifyItemChanged(z.index)
                } else if (z.value.chosen) {
                    z.value.chosen = false
                    adapter.notifyItemChanged(z.index)
                }
            }
            activity.onChannelSelected(channel)
        }
    }
}
