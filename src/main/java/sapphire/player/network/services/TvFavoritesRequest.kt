/*
 * Holds the nullable channel id sent to add or remove TV favorites.
 */
package sapphire.player.network.services

class TvFavoritesRequest(private val channel_id: Long?) {
    fun getChannel_id(): Long? {
        return channel_id
    }
}
