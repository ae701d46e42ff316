/*
 * Runs media route discovery while this fragment is active. Route events go to a callback supplied
 * beforehand, and the router is asked for events on all routes, not only those matching the
 * selector.
 */
package sapphire.player.screens.watch.discovery

import androidx.mediarouter.app.MediaRouteDiscoveryFragment
import androidx.mediarouter.media.MediaRouter

class DiscoveryFragment : MediaRouteDiscoveryFragment() {

    private var mCallback: MediaRouter.Callback? = null

    fun setCallback(cb: MediaRouter.Callback) {
        mCallback = cb
    }

    /**
     * Returns whatever setCallback stored, so setCallback has to run before the base class asks
     * for the callback; until then this is null.
     */
    override fun onCreateCallback(): MediaRouter.Callback? {
        return mCallback
    }

    override fun onPrepareCallbackFlags(): Int {
        return (super.onPrepareCallbackFlags() or MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS)
    }

    companion object {

        const val TAG = "DiscoveryFragment"
    }

}
