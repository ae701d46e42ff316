/*
 * Describes one movie with nullable, mutable fields, including nested service and category
 * objects.
 */
package sapphire.player.model.movie

import sapphire.player.model.category.Category
import sapphire.player.model.service.Service

/**
 * is_free and is_new are typed as String, not Boolean, so they must be compared as text.
 */
data class Movie(
    var id: Long?,
    var image: String?,
    var name: String?,
    var url_key: String?,
    var age_limit: Int?,
    var year: Int?,
    var is_free: String?,
    var is_new: String?,
    var description: String?,
    var service: Service?,
    var category: Category?
)
