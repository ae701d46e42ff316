/*
 * The lines are drawn in onDrawOver, after the items, so they sit on top of the pages near the
 * bottom edge. The row is centered, and its width is count lines plus count − 1 gaps.
 */
package sapphire.player.screens.main.titleFragment

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.extensions.dp

/**
 * Draws one short line per page under a horizontal pager; the line of the first visible page is
 * opaque, the others dimmed.
 */
class LinePagerIndicatorDecoration : RecyclerView.ItemDecoration() {

    private val lineWidth = 16.dp.toFloat()
    private val gap = 4.dp.toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2.dp.toFloat()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        // With no adapter, or fewer than two items, nothing is drawn.
        if (count < 2) return
        // Without a LinearLayoutManager, the first line counts as active.
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // Example in px with lineWidth 16, gap 4, width 400 and count 3: (400 − 48 − 8) / 2 = 172
        // is the first x.
        var x = (parent.width - count * lineWidth - (count - 1) * gap) / 2
        val y = parent.height - 8.dp.toFloat()
        for (i in 0 until count) {
            // An alpha of 102 out of 255 dims the inactive lines to about 40% opacity.
            paint.color = if (i == active) Color.WHITE else Color.argb(102, 255, 255, 255)
            c.drawLine(x, y, x + lineWidth, y, paint)
            x += lineWidth + gap
        }
    }
}
