/*
 * Listens for one key and, when it is released on a focused view, hands focus to the target view
 * and consumes the event.
 */
package sapphire.player.utils.view

import android.view.KeyEvent
import android.view.View

class FocusView(private val keyCode: Int, private val focusView: View?) : View.OnKeyListener {

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == this.keyCode && event != null && event.action == KeyEvent.ACTION_UP && v != null && v.hasFocus()) {
            // Posting defers the focus change until the current key dispatch ends; with a null
            // target the key is still consumed.
            v.post { focusView?.requestFocus() }
            return true
        }
        return false
    }
}
