/*
 * Route action provider whose menu item is hidden on leanback (TV) devices and whose button never
 * becomes disabled.
 */
package sapphire.player.cast

import android.content.Context
import android.content.pm.PackageManager

import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

class PlayerMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    override fun isVisible(): Boolean {
        return !(context != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) && super.isVisible()
    }

    override fun overridesItemVisibility(): Boolean {
        // Only on leanback devices does the provider take control of item visibility, and
        // isVisible then returns false, which hides the item.
        if (context != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true
        }
        return false
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        return MyMediaRouteButton(context)
    }

    inner class MyMediaRouteButton(context: Context?) : MediaRouteButton(context!!) {
        override fun setEnabled(enabled: Boolean) {
            // The requested value is ignored, so the button always stays enabled.
            super.setEnabled(true)
        }
    }
}
