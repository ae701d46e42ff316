/*
 * Contract for showing a cast route button and listening for routes.
 */
package sapphire.player.cast

import android.view.Menu
import android.view.MenuInflater

interface CastHelper {
    fun inflateMenu(menu: Menu, menuInflater: MenuInflater)

    fun startListening()
    fun stopListening()
}
