/*
 * Declares the callbacks PlayerManager raises for player states, errors and switches between local
 * and cast playback.
 */
package sapphire.player.player

interface PlayerSimpleListener {

    fun onIdle()

    fun onBuffering()

    fun onReady(play:Boolean)

    fun onEnd()

    fun onError(desc:String)

    fun onScreenStateChange()

    fun onPlayerChanged(isChromeCast:Boolean,pos:Long)

}
