/*
 * A single shared focus listener that animates a focused view up to 1.1 scale and back to 1 when
 * focus leaves.
 */
package sapphire.player.utils.animations

import android.view.View

object EnlargeOnFocus: View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Only a view at rest grows, so repeated focus events don't push the scale past 1.1.
            if (v.scaleX == 1F && v.scaleY == 1F) {
                v.animate().scaleYBy(0.10f).scaleXBy(0.10f).withEndAction {
                    v.scaleY = 1.1f
                    v.scaleX = 1.1f
                }.start()
            }
        } else {
            if (v.scaleY> 1F || v.scaleX > 1F){
                v.animate().scaleX(1f).scaleY(1f).withEndAction{
                    v.scaleY = 1f
                    v.scaleX = 1f
                }.start()
            }
        }
    }
}
