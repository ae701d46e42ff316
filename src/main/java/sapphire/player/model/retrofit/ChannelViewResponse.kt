/*
 * Wraps one nullable ChannelData, and the field can be reassigned later.
 */
package sapphire.player.model.retrofit

class ChannelViewResponse {
    var channel_data : ChannelData? = null

    constructor(channel_data:ChannelData?){
        this.channel_data = channel_data
    }
}
