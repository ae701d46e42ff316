/*
 * Gives the Cast framework its options, with the receiver application id read from the same
 * cast_app_id resource the route selector uses. It declares no extra session providers by
 * returning null.
 */
package sapphire.player.cast

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

import sapphire.player.R

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
                .setReceiverApplicationId(
                        context.getString(R.string.cast_app_id)
                )
                .build()
    }

    override fun getAdditionalSessionProviders(context: Context?): MutableList<SessionProvider>? = null
}
