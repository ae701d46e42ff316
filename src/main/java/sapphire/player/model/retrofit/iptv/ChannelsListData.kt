/*
 * One page of channels for a single category along with the total count; page defaults to 1 and
 * count to 0.
 */
package sapphire.player.model.retrofit.iptv

import java.util.ArrayList

import sapphire.player.model.service.IpTvCategory

class ChannelsListData(
    val page: Int = 1,
    val all_count: Int = 0,
    val category: IpTvCategory,
    val channels: ArrayList<IpTvChannel>
)
