// Stand-in for DoubleTapPlayerView's DoubleTapPlayerView, which no registry here serves: a
// PlayerView where a double tap on the left third rewinds and on the right third fast-forwards,
// through the YouTubeOverlay that sits in the same parent; a single tap toggles the controller.
package com.github.vkay94.dtpv

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup

import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.google.android.exoplayer2.ui.PlayerView

class DoubleTapPlayerView(context: Context, attrs: AttributeSet? = null) : PlayerView(context, attrs) {

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val overlay = overlay() ?: return false
            when {
                e.x < width / 3f -> overlay.seek(false)
                e.x > width * 2 / 3f -> overlay.seek(true)
            }
            return true
        }
    })

    private fun overlay(): YouTubeOverlay? {
        val parent = parent as? ViewGroup ?: return null
        return (0 until parent.childCount).map { parent.getChildAt(it) }
            .filterIsInstance<YouTubeOverlay>().firstOrNull()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (player == null) return super.onTouchEvent(ev)
        return gestures.onTouchEvent(ev)
    }
}
