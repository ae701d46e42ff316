package sapphire.player.model.retrofit.search

import java.util.ArrayList

import sapphire.player.model.search.FilterItem

/**
 * page is null for the first page; key is the search text.
 */
class SearchRequest(
    var page: Int?,
    var key: String?,
    var filter: ArrayList<FilterItem>?,
)
