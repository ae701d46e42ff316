/*
 * Both setValue and moveTo pass values through snap, so the stored values always lie within
 * min..max. leftValue never exceeds rightValue. onDraw maps values to x with xOf, and touches map
 * back with valueAt. Each change calls the listener, with isFromUser true only from touches.
 */
package sapphire.player.utils.view.seekbar.seekbar2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.roundToInt
import sapphire.player.R
import sapphire.player.extensions.dp

/**
 * A track with two thumbs choosing a range between min and max. With a step set, values snap to
 * min + n * step.
 */
class RangeSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var min = 0f
    private var max = 100f
    /**
     * 0 means no snapping. Because step is an Int, only whole-number steps exist.
     */
    private var step = 0
    private var leftValue = 0f
    private var rightValue = 100f
    private var listener: OnRangeChangedListener? = null
    /**
     * Which thumb the current gesture drags: true is left, false is right, and null when no drag
     * is active, so MOVE and UP outside a drag are ignored.
     */
    private var draggingLeft: Boolean? = null

    private val radius = 10.dp.toFloat()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.base_grey)
        strokeWidth = 2.dp.toFloat()
    }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        strokeWidth = 4.dp.toFloat()
    }

    fun setRange(min: Float, max: Float) {
        this.min = min
        this.max = max
        // Existing values are clamped and re-snapped into the new range, and the listener hears of
        // it as a non-user change.
        setValue(leftValue.coerceIn(min, max), rightValue.coerceIn(min, max))
    }

    fun setSteps(steps: Int) {
        step = steps
    }

    fun setValue(left: Float, right: Float) {
        // The arguments may come in either order; the smaller one becomes left.
        leftValue = snap(minOf(left, right))
        rightValue = snap(maxOf(left, right))
        invalidate()
        listener?.onRangeChanged(this, leftValue, rightValue, false)
    }

    fun setOnRangeChangedListener(l: OnRangeChangedListener) {
        listener = l
    }

    private fun snap(value: Float): Float {
        val v = value.coerceIn(min, max)
        // With min 0 and step 5, a value of 12 gives 12 / 5 = 2.4, which rounds to 2, so 10; a
        // value of 13 rounds to 3, so 15. With max 13, a value of 13 also rounds up to 15, and the
        // cap brings it back to 13.
        return if (step > 0) (min + ((v - min) / step).roundToInt() * step).coerceAtMost(max) else v
    }

    /**
     * The track is inset by radius on each side so whole thumbs fit. When max does not exceed min,
     * every value sits at the left end.
     */
    private fun xOf(value: Float): Float =
        paddingLeft + radius + (width - paddingLeft - paddingRight - 2 * radius) *
                (if (max > min) (value - min) / (max - min) else 0f)

    private fun valueAt(x: Float): Float {
        val track = width - paddingLeft - paddingRight - 2 * radius
        // Inverse of xOf. An x outside the track gives values beyond min or max, which snap then
        // clamps.
        return if (track <= 0) min else min + (x - paddingLeft - radius) / track * (max - min)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is one thumb diameter plus vertical padding; the width takes whatever the
        // parent offers.
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = paddingTop + radius
        canvas.drawLine(xOf(min), y, xOf(max), y, trackPaint)
        canvas.drawLine(xOf(leftValue), y, xOf(rightValue), y, rangePaint)
        canvas.drawCircle(xOf(leftValue), y, radius, rangePaint)
        canvas.drawCircle(xOf(rightValue), y, radius, rangePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is dragged; on a tie the left one, unless the touch is right of it.
                val isLeft = abs(event.x - xOf(leftValue)) < abs(event.x - xOf(rightValue)) ||
                        (leftValue == rightValue && event.x < xOf(leftValue))
                draggingLeft = isLeft
                // Stops parents, such as scrolling containers, from taking the gesture away
                // mid-drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this, isLeft)
                moveTo(event.x, isLeft)
            }
            MotionEvent.ACTION_MOVE -> draggingLeft?.let { moveTo(event.x, it) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggingLeft?.let {
                draggingLeft = null
                listener?.onStopTrackingTouch(this, it)
            }
        }
        // Consumes every event while enabled, so later MOVE and UP events reach this view.
        return true
    }

    private fun moveTo(x: Float, isLeft: Boolean) {
        val value = snap(valueAt(x))
        // A thumb cannot pass the other one; it stops on it.
        if (isLeft) leftValue = minOf(value, rightValue) else rightValue = maxOf(value, leftValue)
        invalidate()
        listener?.onRangeChanged(this, leftValue, rightValue, true)
    }
}
