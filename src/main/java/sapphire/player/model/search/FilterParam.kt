package sapphire.player.model.search

/**
 * checked is 1 when the value is chosen, 0 otherwise.
 */
class FilterParam(
    var name: String?,
    var icon: String?,
    var checked: Int?,
)
