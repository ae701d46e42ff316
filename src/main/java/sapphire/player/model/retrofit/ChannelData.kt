/*
 * Holds a nullable channel and its nullable watch data together; both fields can be reassigned
 * after construction.
 */
package sapphire.player.model.retrofit

import sapphire.player.model.retrofit.iptv.IpTvChannel

class ChannelData {
    var channel: IpTvChannel? = null
    var watch_data: WatchData? = null
    constructor(channel: IpTvChannel? , watch_data: WatchData? ){
        this.channel = channel
        this.watch_data = watch_data
    }
}
