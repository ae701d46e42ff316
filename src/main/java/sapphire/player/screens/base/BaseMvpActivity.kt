/*
 * Mosby MVP base activity with the same window and rotation helpers as the plain base activity,
 * plus a dialog helper and a permission-rationale routine. onCreate makes the window edge to edge
 * and then paints the navigation bar black. From API 30 it also stops the decor view from fitting
 * system windows. changeScreenState and changeOrientation both read the lazily cached default
 * display and treat a null display like a non-zero rotation.
 */
package sapphire.player.screens.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.hannesdorfmann.mosby3.mvp.MvpActivity
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import sapphire.player.R
import sapphire.player.extensions.getDefaultDisplay
import sapphire.player.utils.AppPermissions

abstract class BaseMvpActivity<V : MvpView, P : MvpPresenter<V>> : MvpActivity<V, P>() {

    /**
     * The display is resolved once, on first use, and reused by both rotation helpers.
     */
    private val defaultDisplayLazy: Display? by lazy { (this as Context).getDefaultDisplay() }

    private var isAutoRotationEnable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen()
        with(window) {
            // This runs after makeFullscreen, so the black navigation bar color is applied on top
            // of the system bar background flag set there.
            navigationBarColor = ContextCompat.getColor(this@BaseMvpActivity, R.color.colorBlack)
        }
    }

    @Suppress("deprecation")
    private fun checkPermission(permission: String, requestCode: AppPermissions) {
        // The label lookup runs only when the system reports that a rationale should be shown for
        // this permission.
        if (shouldShowRequestPermissionRationale(permission)) {
            val message: String
            try {
                // The permission's display label comes from the package manager and is wrapped in
                // an HTML font tag. An unknown permission name throws NameNotFoundException, which
                // is printed and swallowed.
                val info = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA)
                val permissionName = info.loadLabel(packageManager).toString()
                message = String.format(
                    "<font color='#303F9F'>\"%s\"</font>",
                    permissionName
                )
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val goToSettings =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package: $packageName"))
        }
    }

    /**
     * When close is true, pressing OK finishes the activity. Dismissing the dialog any other way
     * leaves the activity open.
     */
    fun showMessage(msg: String, close: Boolean = false) {
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.btnOk)
                { _, _ ->
                    if (close) finish()
                }
                .create().show()
    }

    @Suppress("deprecation")
    fun changeScreenState() {
        val params = window.attributes
        val decorView = window.decorView
        val defaultDisplay = getDefaultDisplay()
        // Portrait (rotation 0) clears FLAG_FULLSCREEN and keeps a stable layout. A null display
        // or any other rotation sets FLAG_FULLSCREEN and hides navigation, with sticky immersive
        // mode in both cases.
        if (defaultDisplay != null && defaultDisplay.rotation == Surface.ROTATION_0) {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        // Writing params back to the window is what applies the flag change.
        window.attributes = params

        onChangeScreenState()
    }

    private fun onChangeScreenState() {}

    fun changeOrientation() {
        val defaultDisplay = getDefaultDisplay()
        // Force the opposite orientation for a while, then hand control back to the sensor
        requestedOrientation = if (defaultDisplay?.rotation == Surface.ROTATION_0)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // After 3000 ms on the main looper the lock is released back to SENSOR, and every call
        // schedules its own release.
        Handler(Looper.getMainLooper()).postDelayed({
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }, 3000)
    }

    @Suppress("deprecation")
    private fun makeFullscreen() {
        with(window) {
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = flags
            // setDecorFitsSystemWindows exists only from API 30, hence the guard. Older versions
            // rely on the LAYOUT_FULLSCREEN visibility flag alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setDecorFitsSystemWindows(false)
            }
            statusBarColor = Color.TRANSPARENT
        }
    }

    fun getDefaultDisplay() = defaultDisplayLazy
}
