/*
 * Reports watch progress for the attached view's episode to the network service on a fixed timer.
 * Starting reads the interval from the view and stores a ticker channel. A coroutine on the IO
 * dispatcher loops over its ticks, reads progress and length on the main thread, and sends them.
 * Cancelling the stored channel on stop, restart or detach ends that loop.
 */
package sapphire.player.screens.watch

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import sapphire.player.model.movie.MovieProgressRequest
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.network.services.NetworkService

class WatchPresenter @Inject constructor(private val service: NetworkService) : MvpBasePresenter<WatchView>() {

    private var ticker: ReceiveChannel<Unit>? = null

    fun startWatchTimer() {
        ifViewAttached {
            // Cancels any earlier ticker, so a restart never leaves two report loops running.
            ticker?.cancel()
            val interval = it.sendWatchProgressInterval
            // Initial delay 0 sends the first report at once, then one every interval
            // milliseconds. Kept before the loop starts, so a stop right after this cancels it.
            val channel = ticker(interval, 0)
            ticker = channel
            GlobalScope.launch(Dispatchers.IO) {
                for (item in channel) {
                    try {
                        // The episode id comes from the view captured at start, while progress and
                        // length are read again on each tick.
                        service.sendMovieProgress(
                            BaseRequestData(
                                MovieProgressRequest(
                                    it.episodeId,
                                    getProgress(),
                                    getLength()
                                )
                            )
                        )
                    } catch (e: Exception) {
                        // Failures are only logged, so the next tick still sends a report.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun stopWatchTimer() {
        ticker?.cancel()
    }

    suspend fun getProgress() = withContext(Dispatchers.Main) { getView()?.movieProgressInSeconds ?: 0 }
    suspend fun getLength() = withContext(Dispatchers.Main) { getView()?.movieLengthInSeconds ?: 0 }

    override fun detachView() {
        super.detachView()
        ticker?.cancel()
    }

}
