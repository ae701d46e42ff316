/*
 * A timer task that posts a ProgressUpdateRunnable to the UI thread on each tick, because the
 * runnable touches views.
 */
package sapphire.player.screens.iptvservice.channel

import java.util.TimerTask

class ProgressUpdateTask(internal val activity: IpTvPlayerActivity) : TimerTask() {

    override fun run() {
        activity.runOnUiThread(ProgressUpdateRunnable(this))
    }
}
