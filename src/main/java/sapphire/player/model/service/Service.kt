/*
 * Data class for a service in which only url_key and is_tv are non-null.
 */
package sapphire.player.model.service

data class Service(
    var id: Long?,
    var image: String?,
    var name: String?,
    var url_key: String,
    var is_tv: Int,
)
