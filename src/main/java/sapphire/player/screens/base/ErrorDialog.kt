/*
 * Shows a message in an alert dialog whose single OK button only dismisses it. The extension form
 * lets any Context call it directly.
 */
package sapphire.player.screens.base

import android.content.Context
import androidx.appcompat.app.AlertDialog
import sapphire.player.R

fun showErrorDialog(context: Context, message: String?) {
    AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.btnOk),null)
                    .create().show()
}

/**
 * Both functions would otherwise compile to the same static showErrorDialog(Context, String)
 * signature, so the extension needs a different JVM name.
 */
@JvmName("showErrorDialogIn")
fun Context.showErrorDialog(message: String?) = showErrorDialog(this, message)
