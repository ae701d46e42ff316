/*
 * Carries one nullable channel id in a mutable request object.
 */
package sapphire.player.model

class ChannelViewRequest(var channel_id:Long?)
