/*
 * Sets horizontal gaps around RecyclerView items, with optional separate outer insets for the
 * first and last items; every value passes through the dp extension.
 */
package sapphire.player.utils.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.extensions.dp

class HorizontalSpaceItemDecoraton : RecyclerView.ItemDecoration {

    /**
     * A value of -1 turns the edge case off; only the three-argument constructor sets these,
     * taking end before start.
     */
    private var start = -1
    private var end = -1
    private val dp: Int

    constructor(dp: Int) {
        this.dp = dp.dp
    }

    constructor(end: Int, start: Int, dp: Int) {
        this.dp = dp.dp
        this.start = start.dp
        this.end = end.dp
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager ?: return
        val position = layoutManager.getPosition(view)
        // With a single item, position 0 takes the start branch first, so its right side gets dp,
        // not end; e.g. start 16 on item 0 gives left 16, right dp.
        when {
            start >= 0 && position == 0 -> {
                outRect.left = start
                outRect.right = dp
            }
            end >= 0 && position == state.itemCount - 1 -> {
                outRect.right = end
                outRect.left = dp
            }
            else -> {
                outRect.left = dp
                outRect.right = dp
            }
        }
    }
}
