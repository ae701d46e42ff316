/*
 * Wraps an optional list of FilterItem entries, null when constructed without arguments.
 */
package sapphire.player.model.search

import java.util.ArrayList

class FilterObject(
    var filter: ArrayList<FilterItem>? = null,
)
