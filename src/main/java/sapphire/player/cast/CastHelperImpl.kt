/*
 * Builds one route selector that matches remote playback, live video and the cast receiver app
 * named by cast_app_id. It attaches that selector to the route button in the watch menu and adds
 * or removes the injected router callback. The router and selector are created lazily on first use
 * and shared by all three methods. startListening and stopListening should be called in pairs so
 * the callback does not stay registered.
 */
package sapphire.player.cast

import android.content.Context
import android.view.Menu
import android.view.MenuInflater

import androidx.core.view.MenuItemCompat
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent

import sapphire.player.R

class CastHelperImpl(
        private val context: Context,
        private val mediaRouterCallback: MediaRouter.Callback
) : CastHelper {
    private val mediaRouter: MediaRouter by lazy {
        MediaRouter.getInstance(context)
    }
    private val mediaRouterSelector: MediaRouteSelector by lazy {
        MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(context.getString(R.string.cast_app_id)))
                .build()
    }


    override fun inflateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.watch_menu, menu)
        // The menu item's action provider is cast to PlayerMediaRouteActionProvider, so any other
        // provider type throws ClassCastException here.
        val actionProvider = MenuItemCompat.getActionProvider(
                menu.findItem(R.id.media_route_menu_item)
        ) as PlayerMediaRouteActionProvider
        actionProvider.routeSelector = mediaRouterSelector
    }

    override fun startListening() {
        // Forced discovery makes the router actively scan for matching routes while this callback
        // stays registered.
        mediaRouter.addCallback(
                mediaRouterSelector,
                mediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_FORCE_DISCOVERY
        )
    }

    override fun stopListening() {
        mediaRouter.removeCallback(mediaRouterCallback)
    }


}
