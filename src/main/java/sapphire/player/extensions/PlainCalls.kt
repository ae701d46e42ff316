package sapphire.player.extensions

import android.content.Context
import android.view.View

/**
 * Other call forms of members in CommonExtensions.kt: plain functions for callers that pass the
 * receiver as the first argument, and getDp for Int.dp. A file of their own keeps their JVM names
 * apart from the originals'.
 */
fun gone(view: View) = view.gone()

fun show(view: View) = view.show()

fun nvl(value: Any?): String = value.nvl()

fun enlargeOnFocus(view: View) = view.enlargeOnFocus()

fun isAndroidTV(context: Context) = context.isAndroidTV()

fun isTablet(context: Context) = context.isTablet()

fun snackbar(view: View, message: String?) = view.snackbar(message)

fun hideKeyboard(view: View?) = view.hideKeyboard()

fun removeNonDigits(text: String) = text.removeNonDigits()

fun getDp(dp: Int): Int = dp.dp

@JvmName("getDpOf")
fun Int.getDp(): Int = dp
