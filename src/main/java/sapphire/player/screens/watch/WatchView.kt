/*
 * Exposes the playback state and report interval that the presenter reads for progress reports.
 */
package sapphire.player.screens.watch

import com.hannesdorfmann.mosby3.mvp.MvpView

interface WatchView : MvpView {

    val movieProgressInSeconds: Int
    val movieLengthInSeconds: Int
    val sendWatchProgressInterval: Long
    val episodeId: Long

}
