/*
 * Swipe-to-refresh container that stops claiming a touch gesture once it travels sideways beyond
 * the touch slop, so horizontally scrolling children keep it. ACTION_DOWN records the starting x
 * and clears the flag, and each later move is compared against that point.
 */
package sapphire.player.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class OnlyVerticalSwipeRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    private var prevX: Float = 0.0f
    /**
     * Once set, stays true until the next ACTION_DOWN, so the layout does not take back the
     * gesture.
     */
    private var declined: Boolean = false
    private val touchSlop: Int by lazy { ViewConfiguration.get(context).scaledTouchSlop }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                prevX = MotionEvent.obtain(event).x
                declined = false
                return super.onInterceptTouchEvent(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point rather than the last move, so small drifts add up;
                // e.g. slop 8 and x going from 0 to 9 declines.
                val eventXDelta = abs(event.x - prevX)

                return if (declined || eventXDelta > touchSlop) {
                    declined = true
                    false // Horizontal movement: leave the gesture to the children.
                } else {
                    super.onInterceptTouchEvent(event)
                }
            }

            else -> return super.onInterceptTouchEvent(event)
        }
    }
}
