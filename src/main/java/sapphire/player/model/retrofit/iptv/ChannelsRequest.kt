/*
 * Request for channels filtered by category and ordering; page defaults to 1 but may also be null.
 */
package sapphire.player.model.retrofit.iptv

class ChannelsRequest(val category_id: String?, val page: Int? = 1, val order_by: String?)
