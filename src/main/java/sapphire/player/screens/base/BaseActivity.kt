/*
 * Makes an activity's window draw edge to edge as soon as it is created, and gives subclasses two
 * helpers driven by the default display's rotation. changeScreenState picks between a portrait
 * layout with the status bar visible and a fullscreen layout with navigation hidden.
 * changeOrientation forces the opposite orientation and then returns control to the sensor. Both
 * helpers read the same lazily cached display, which may be null.
 */
package sapphire.player.screens.base

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import sapphire.player.extensions.getDefaultDisplay

abstract class BaseActivity : AppCompatActivity() {

    /**
     * The display is looked up only on first access and then reused, including a null result.
     */
    private val defaultDisplayLazy: Display? by lazy { (this as Context).getDefaultDisplay() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen()
    }

    protected fun getDefaultDisplay() = defaultDisplayLazy

    @Suppress("deprecation")
    protected fun changeScreenState() {
        val params = window.attributes
        val decorView = window.decorView

        val defaultDisplay = getDefaultDisplay()
        // A null display, or any rotation other than 0 such as ROTATION_90 or ROTATION_270, falls
        // into the fullscreen branch.
        if (defaultDisplay != null && defaultDisplay.rotation == Surface.ROTATION_0) {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        // The flags edited on params only take effect once the attributes are assigned back to the
        // window.
        window.attributes = params

        onChangeScreenState()
    }

    private fun onChangeScreenState() {}

    @Suppress("deprecation")
    protected fun changeOrientation() {
        val defaultDisplay = getDefaultDisplay()
        // With a null display the rotation is null, which does not equal ROTATION_0, so portrait
        // is requested.
        val currentRotation = defaultDisplay?.rotation
        // Force the opposite orientation for a while, then hand control back to the sensor
        requestedOrientation = if (currentRotation == Surface.ROTATION_0) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // Three seconds later the main looper resets to free sensor rotation. Each call posts its
        // own reset, so quick repeated calls can release the lock early.
        Handler(Looper.getMainLooper()).postDelayed({
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }, 3000)
    }

    /**
     * Clearing translucent status and enabling system bar backgrounds lets the transparent
     * statusBarColor apply, and LAYOUT_FULLSCREEN lets content extend beneath the status bar.
     */
    @Suppress("deprecation")
    private fun makeFullscreen() {
        with(window) {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = flags
            statusBarColor = android.graphics.Color.TRANSPARENT
        }
    }
}
