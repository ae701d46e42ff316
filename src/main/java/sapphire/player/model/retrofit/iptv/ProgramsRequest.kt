/*
 * Request for a channel's programs starting from a date passed as a string.
 */
package sapphire.player.model.retrofit.iptv

class ProgramsRequest(val channel_id: Long?, val from_date: String?)
