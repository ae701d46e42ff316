/*
 * Extension helpers for the player's views and contexts: dp-to-pixel conversion, snackbars and
 * toasts, visibility toggles, animated resizing, ripple replay, focus enlargement, device-type and
 * network checks, browser launch, cast lookup and soft-keyboard control. The functions keep no
 * shared state; each one reads what it needs from its receiver, from system services or from app
 * resources. The only dependency between them is that isAndroidTV calls the private
 * isBatteryAbsent. forceRippleAnimation schedules its reset through a Handler on the calling
 * thread's looper.
 */
package sapphire.player.extensions

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

import java.io.IOException
import java.util.concurrent.TimeoutException

import sapphire.player.R
import sapphire.player.utils.animations.EnlargeOnFocus
import sapphire.player.utils.animations.EnlargeOnFocusWithElevation

import timber.log.Timber

/**
 * Scales by densityDpi / 160 using the system resources, not any view's context, and truncates
 * toward zero. For example, at 420 dpi, 10.dp = 10 * 2.625 = 26.25, which becomes 26.
 */
val Int.dp: Int
    get() = (this * (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()

/**
 * A null message is replaced with an empty string, so the snackbar still shows, just with no text.
 */
fun View.snackbar(message: String?) {
    Snackbar.make(this, message.orEmpty(), Snackbar.LENGTH_LONG).show()
}

fun View.snackbar(@StringRes messageResId: Int) {
    Snackbar.make(this, messageResId, Snackbar.LENGTH_LONG).show()
}

fun Context.toast(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Context.toast(@StringRes messageResId: Int) {
    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show()
}

fun View.getDrawable(@DrawableRes drawableResId: Int): Drawable? {
    return ContextCompat.getDrawable(context, drawableResId)
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Smooth change [height]
 */
fun ViewGroup.animateHeight(newHeight: Int) {
    // The transition has to begin before the layout params change, so that ChangeBounds records
    // the old bounds first. If the order were reversed, the height would jump instead of
    // animating.
    TransitionManager.beginDelayedTransition(this,
        // androidx.transition
        TransitionSet().addTransition(ChangeBounds())
    )

    // Reassigning layoutParams, rather than only mutating the object, makes the view request a new
    // layout, and the pending transition animates that layout.
    layoutParams = layoutParams.apply {
        height = newHeight
    }
}

/**
 * Smooth change [width]
 */
fun ViewGroup.animateWidth(newWidth: Int) {
    // Same order as animateHeight: the transition starts first so the width change is captured and
    // animated.
    TransitionManager.beginDelayedTransition(this,
        // androidx.transition
        TransitionSet().addTransition(ChangeBounds())
    )

    layoutParams = layoutParams.apply {
        width = newWidth
    }
}

fun String.removeNonDigits(): String {
    // Removes every run of non-digit characters, so "a1-b2" gives "12". Text without digits gives
    // an empty string.
    return replace("[^0-9]+".toRegex(), "")
}

/**
 * TimeoutException and IOException map to fixed user-facing texts. Any other throwable falls back
 * to its localized message, or to an empty string when that message is null.
 */
fun Throwable.toMessage(): String {
    return when (this) {
        is TimeoutException -> "Превышено время ожидания"
        is IOException -> "Ошибка соединения"
        else -> localizedMessage.orEmpty()
    }
}

fun Any?.nvl(): String = this?.toString() ?: ""

/**
 * Plays the pressed ripple animation of the background or foreground ripple at the given point
 * @param x - center of click, relative to the view, in px
 * @param y - center of click, relative to the view, in px
 */
fun View.forceRippleAnimation(x: Float, y: Float) {
    // A ripple background is preferred over a ripple foreground. If neither is a RippleDrawable,
    // the function returns without doing anything.
    val rd: RippleDrawable = (when {
        background is RippleDrawable ->
            background as RippleDrawable
        foreground is RippleDrawable ->
            foreground as RippleDrawable
        else ->
            return
    }).apply { Timber.d("$this") }
    // Places the ripple's origin at the touch point, given in the view's own pixel coordinates.
    rd.setHotspot(x, y)

    // Setting the pressed and enabled states starts the ripple. Clearing the state to an empty
    // array 200 ms later releases it so it fades.
    rd.state = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
    Handler().postDelayed({ rd.state = intArrayOf() }, 200)
}

fun View.enlargeOnFocus() {
    setOnFocusChangeListener(EnlargeOnFocus)
}

fun View.enlargeOnFocusWithElevation() {
    setOnFocusChangeListener(EnlargeOnFocusWithElevation)
}

/**
 * Three checks are tried in order: television UI mode, then the leanback feature, then a
 * heuristic. The heuristic needs all four of these to hold: no battery, USB host, ethernet, and no
 * touchscreen.
 */
fun Context.isAndroidTV(): Boolean {
    if ((getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        return true
    }
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
    {
        return true
    }
    val pm = packageManager
    return isBatteryAbsent() && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
            pm.hasSystemFeature(PackageManager.FEATURE_ETHERNET) &&
            // no touch screen
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

fun Context.isTablet(): Boolean {
    return resources.getBoolean(R.bool.is_tablet)
}

/**
 * Although the return type is nullable, the result is never null. It is false when there is no
 * active network.
 */
fun Context.hasNetwork(): Boolean? {
    return (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

/**
 * The browser is started only if some activity can handle the intent. Otherwise the call does
 * nothing.
 */
fun Context.openBrowser(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

private fun Context.isBatteryAbsent(): Boolean {
    // A reported battery capacity of exactly 0 is taken to mean the device has no battery.
    return (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) == 0
}

// Returns the first sub-adapter of the FastAdapter as an ItemAdapter
@Suppress("UNCHECKED_CAST")
fun <T : IItem<out RecyclerView.ViewHolder>> RecyclerView.getItemAdapter(): ItemAdapter<T> =
    (this.adapter as FastAdapter<*>).getAdapter(0) as ItemAdapter<T>

/**
 * On API 30 and later this uses Context.display. Older versions fall back to the deprecated
 * default display from WindowManager.
 */
fun Context.getDefaultDisplay(): Display? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display
    } else {
        @Suppress("DEPRECATION")
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

/**
 * The shared CastContext, or null without the cast framework or Google Play services: playback then
 * stays local.
 */
fun Context.castContextOrNull(): CastContext? =
    try {
        CastContext.getSharedInstance(this)
    } catch (e: Exception) {
        null
    }

/**
 * A null view returns quietly, and any exception from the input method service is ignored.
 */
fun View?.hideKeyboard() {
    if (this == null) return
    try {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard attached to this view's window, with no extra flags.
        imm.hideSoftInputFromWindow(windowToken, 0)

    } catch (ignored: Exception) {
    }
}

/**
 * Like hideKeyboard, this ignores a null view and swallows failures. It asks the input method to
 * show the keyboard for this view.
 */
fun View?.showKeyboard() {
    if (this == null) return
    try {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)

    } catch (ignored: Exception) {
    }
}
