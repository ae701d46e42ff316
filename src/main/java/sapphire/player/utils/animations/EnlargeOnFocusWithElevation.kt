/*
 * Works like EnlargeOnFocus, but once the grow to 1.1 finishes it also raises the elevation by
 * elevationDelta. A CardView gets this on cardElevation and any other view on elevation. Losing
 * focus shrinks the view back to 1 and removes the same amount.
 */
package sapphire.player.utils.animations

import android.view.View
import androidx.cardview.widget.CardView
import sapphire.player.extensions.getDp

object EnlargeOnFocusWithElevation: View.OnFocusChangeListener {
    /**
     * Computed once, when the object is first used, and then shared by every view using this
     * listener.
     */
    private val elevationDelta = getDp(1)
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            if (v.scaleX == 1F && v.scaleY == 1F) {
                // scaleBy adds 0.1 to the starting 1.0, and the end action pins the value at 1.1
                // so the exact check made on shrink can match.
                v.animate().scaleYBy(0.10f).scaleXBy(0.10f).withEndAction {
                    v.scaleY = 1.1f
                    v.scaleX = 1.1f
                    if (v is CardView) {
                        v.cardElevation = v.cardElevation + elevationDelta
                    } else {
                        v.elevation = v.elevation + elevationDelta
                    }
                }.start()
            }
        } else {
            if (v.scaleY> 1F || v.scaleX > 1F){
                // Only a finished grow added the elevation; an interrupted one added none.
                val delta = if (v.scaleX == 1.1f) elevationDelta else 0
                v.animate().scaleX(1f).scaleY(1f).withEndAction{
                    v.scaleY = 1f
                    v.scaleX = 1f
                    if (v is CardView) {
                        // The delta added on grow is subtracted, so a focus cycle returns
                        // elevation to its start.
                        v.cardElevation = v.cardElevation - delta
                    } else {
                        v.elevation = v.elevation - delta
                    }
                }.start()
            }
        }
    }

}
