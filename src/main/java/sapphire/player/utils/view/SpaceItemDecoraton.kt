/*
 * Sets vertical gaps above and below RecyclerView items, with an optional distinct top inset for
 * the first item and bottom inset for the last.
 */
package sapphire.player.utils.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.extensions.dp

class SpaceItemDecoraton : RecyclerView.ItemDecoration {

    /**
     * A value of -1 turns the edge case off; the three-argument constructor takes bottom before
     * top.
     */
    private var top = -1
    private var bottom = -1
    private val dp: Int

    constructor(dp: Int) {
        this.dp = dp.dp
    }

    constructor(bottom: Int, top: Int, dp: Int) {
        this.dp = dp.dp
        this.top = top.dp
        this.bottom = bottom.dp
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager ?: return
        val position = layoutManager.getPosition(view)
        when {
            top >= 0 && position == 0 -> {
                outRect.top = top
                outRect.bottom = dp
            }
            // The last position is state.itemCount - 1; with one item, position 0 matches the top
            // branch first, so the bottom inset is not applied.
            bottom >= 0 && position == state.itemCount - 1 -> {
                outRect.bottom = bottom
                outRect.top = dp
            }
            else -> {
                outRect.top = dp
                outRect.bottom = dp
            }
        }
    }
}
