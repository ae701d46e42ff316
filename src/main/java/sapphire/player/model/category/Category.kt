/*
 * Holds a category's nullable id, name and url_key, all mutable.
 */
package sapphire.player.model.category

data class Category(
        var id:Long?,
        var name:String?,
        var url_key:String?
)
