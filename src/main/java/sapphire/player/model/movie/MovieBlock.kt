/*
 * Groups movie entries into a named, typed block with a target and filter options.
 */
package sapphire.player.model.movie

import sapphire.player.model.search.FilterItem

/**
 * items defaults to an empty MovieBlockItems, while filter has no default and must always be
 * passed.
 */
data class MovieBlock(
    var type: String?,
    var name: String?,
    var target: String?,
    var items: MovieBlockItems = MovieBlockItems(),
    var filter: ArrayList<FilterItem>
)
