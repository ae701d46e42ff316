/*
 * Holds the two nullable integer results of TV favorite changes.
 */
package sapphire.player.network.services

class TvFavoritesResponse(var favorite_added: Int?, var favorite_removed: Int?)
