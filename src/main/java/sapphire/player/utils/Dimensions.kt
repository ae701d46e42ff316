/*
 * Multiplies dp by the display density without rounding; 3 dp at density 1.5 gives 4.5.
 */
package sapphire.player.utils

import android.content.Context

fun dpToPx(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density
