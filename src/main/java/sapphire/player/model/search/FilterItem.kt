/*
 * Describes one filter: optional FilterParam items and an integer range with step and selected
 * bounds.
 */
package sapphire.player.model.search

import java.util.ArrayList

class FilterItem(
    var name: String?,
    var type: String?,
    var alias: String?,
    var items: ArrayList<FilterParam?>?,
    var min_val: Int?,
    var max_val: Int?,
    var step: Int?,
    var selected_from: Int?,
    var selected_to: Int?,
)
