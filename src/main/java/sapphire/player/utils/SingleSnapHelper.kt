/*
 * Picks where a fling in a RecyclerView settles, and the target is always an item already on
 * screen. It first finds the current snap view, then uses the horizontal fling speed to choose the
 * last visible, the snapped or the first visible item.
 */
package sapphire.player.utils

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class SingleSnapHelper : LinearSnapHelper() {
    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        // NO_POSITION tells the snap helper that this fling has no target.
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider)
            return RecyclerView.NO_POSITION

        val currentView = findSnapView(layoutManager)
        var targetPosition = RecyclerView.NO_POSITION
        // With no snap view, as in an empty list, the target stays NO_POSITION.
        if (currentView != null) {
            val layoutManager = layoutManager as LinearLayoutManager
            val currentPosition = layoutManager.findFirstVisibleItemPosition()
            val lastPosition = layoutManager.findLastVisibleItemPosition()
            val currentViewPosition = layoutManager.getPosition(currentView)

            // Only horizontal velocity counts: e.g. 800 targets the last visible item, -800 the
            // first, and a slow fling the snap view.
            if (velocityX > 400)
                targetPosition = lastPosition
            else if (velocityX >= -400)
                targetPosition = currentViewPosition
            else
                targetPosition = currentPosition
        }
        return targetPosition
    }
}
