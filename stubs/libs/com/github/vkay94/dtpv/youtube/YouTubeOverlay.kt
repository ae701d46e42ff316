// Stand-in for DoubleTapPlayerView's YouTubeOverlay, which no registry here serves: seeks its
// player 10 s back or forth, shows "-10 с" / "+10 с" on that side for a moment, and reports the
// start and end of that display to its PerformListener.
package com.github.vkay94.dtpv.youtube

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player

class YouTubeOverlay(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    interface PerformListener {
        fun onAnimationStart()
        fun onAnimationEnd()
    }

    private var listener: PerformListener? = null
    private var player: Player? = null
    private val hide = Runnable {
        visibility = GONE
        listener?.onAnimationEnd()
    }

    init {
        setTextColor(Color.WHITE)
    }

    fun performListener(listener: PerformListener) = apply { this.listener = listener }

    fun player(player: Player) = apply { this.player = player }

    /** Called by DoubleTapPlayerView on a double tap; does nothing until a player is given. */
    internal fun seek(forward: Boolean) {
        val player = player ?: return
        var position = (player.currentPosition + if (forward) STEP_MS else -STEP_MS).coerceAtLeast(0)
        if (player.duration != C.TIME_UNSET) position = position.coerceAtMost(player.duration)
        player.seekTo(position)
        removeCallbacks(hide)
        text = if (forward) "+10 с" else "-10 с"
        gravity = Gravity.CENTER_VERTICAL or if (forward) Gravity.END else Gravity.START
        visibility = VISIBLE
        listener?.onAnimationStart()
        postDelayed(hide, SHOW_MS)
    }

    private companion object {
        const val STEP_MS = 10_000L
        const val SHOW_MS = 750L
    }
}
