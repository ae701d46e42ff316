/*
 * Fulfils the cast contract with empty methods and ignores its constructor arguments, so no route
 * button appears and no discovery runs.
 */
package sapphire.player.cast

import android.content.Context
import android.view.Menu
import android.view.MenuInflater

import androidx.mediarouter.media.MediaRouter

class CastHelperNoop(
        context: Context,
        mediaRouterCallback: MediaRouter.Callback,
        ) : CastHelper {

    override fun inflateMenu(menu: Menu, menuInflater: MenuInflater) {
    }

    override fun startListening() {
    }

    override fun stopListening() {
    }

}
