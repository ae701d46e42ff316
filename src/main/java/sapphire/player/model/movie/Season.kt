/*
 * Groups a season's episodes with its number, active_tab and name; only active_tab can be changed
 * after construction.
 */
package sapphire.player.model.movie

import java.util.ArrayList

data class Season(
    val season_number:Int?,
    var active_tab:Int?,
    val episodes:ArrayList<Episode>,
    val name:String = ""
)
