/*
 * onCreate builds a single stream from the intent link and title and starts it in a PlayerManager.
 * Playback then follows resume and pause. The presenter's watch timer is started from onReady and
 * stopped in onPause, and progress, length, interval and episodeId are exposed through the
 * WatchView overrides. When castContextOrNull yields a context, a DiscoveryFragment looks for
 * routes of the app's cast id, and onPlayerChanged restarts the same stream on the new player at
 * the handed position.
 */
package sapphire.player.screens.watch

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu

import androidx.appcompat.widget.Toolbar
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.gson.Gson

import sapphire.player.R
import sapphire.player.cast.CastHelper
import sapphire.player.cast.CastHelperImpl
import sapphire.player.cast.CastHelperNoop
import sapphire.player.extensions.castContextOrNull
import sapphire.player.extensions.toast
import sapphire.player.generals.App
import sapphire.player.generals.C
import sapphire.player.generals.prefs
import sapphire.player.model.movie.Season
import sapphire.player.model.movie.StreamUrl
import sapphire.player.player.PlayerManager
import sapphire.player.player.PlayerSimpleListener
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.watch.discovery.DiscoveryFragment

/**
 * Plays a movie, an episode or a trailer link and reports the watch progress while open.
 */
class ActivityWatch : BaseMvpActivity<WatchView, WatchPresenter>(), WatchView, PlayerSimpleListener {

    private var playerManager: PlayerManager? = null
    /**
     * Set in onCreate before onCreateOptionsMenu, onStart and onStop use it; it is the Noop
     * variant when there is no cast context.
     */
    private lateinit var castHelper: CastHelper

    /**
     * The saved progress in percent of the length, applied once the length is known.
     */
    private var startPercent = 0
    /**
     * Keeps startWatchTimer from being called twice while the timer runs. onPause clears it so a
     * later ready-and-playing onReady starts the timer again.
     */
    private var reporting = false

    override val movieProgressInSeconds: Int
        get() = playerManager?.progress?.toInt() ?: 0
    override val movieLengthInSeconds: Int
        get() = playerManager?.getDuration()?.coerceAtLeast(0)?.toInt() ?: 0
    override val sendWatchProgressInterval: Long
        get() = prefs.sendMovieProgressPeriod * 1000L
    override var episodeId: Long = 0

    private val streamUrls by lazy {
        // Lazy, and first read at the end of onCreate after the title is set, so the stream
        // carries the movie name. A missing link becomes an empty string.
        arrayListOf(StreamUrl(intent.getStringExtra(C.MOVIE_LINK) ?: "", title.toString(), "video/mp4"))
    }

    override fun createPresenter() = App.networkComponent.watchPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = intent.getStringExtra(C.MOVIE_NAME)
        // Percent of the length; 0 when the extra is absent.
        startPercent = intent.getIntExtra(C.MOVIE_PROGRESS, 0)
        // A serial plays the chosen episode of the season, anything else the movie itself.
        episodeId = intent.getStringExtra(C.SERIAL_DATA)
            ?.let { Gson().fromJson(it, Season::class.java).episodes.firstOrNull { e -> e.chosen }?.id }
            ?: intent.getLongExtra(C.MOVIE_ID, 0L)

        // This one lookup picks the helper variant and decides whether route discovery is set up.
        val castContext = castContextOrNull()
        val routerCallback = object : MediaRouter.Callback() {}
        castHelper = if (castContext == null) CastHelperNoop(this, routerCallback) else CastHelperImpl(this, routerCallback)
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment, so adding it again would make a second one.
        if (castContext != null && savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(DiscoveryFragment().apply {
                setCallback(routerCallback)
                routeSelector = MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.cast_app_id)))
                    .build()
            }, DiscoveryFragment.TAG).commit()
        }

        playerManager = PlayerManager(
            this, castContext, resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            findViewById<PlayerView>(R.id.movie_simple_player),
            findViewById<PlayerControlView>(R.id.movie_cast_control_view), this, false
        )
        // Playback starts here, so onReady can fire only after startPercent and episodeId are set
        // above.
        playerManager?.setMoviesStreamUrlAndStartPlayback(streamUrls)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        castHelper.inflateMenu(menu, menuInflater)
        return true
    }

    override fun onStart() {
        super.onStart()
        castHelper.startListening()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes and pauses with the screen.
        playerManager?.player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        playerManager?.player?.playWhenReady = false
        // The timer stops and reporting resets together, so the next onReady with play true
        // restarts reporting.
        presenter.stopWatchTimer()
        reporting = false
    }

    override fun onStop() {
        castHelper.stopListening()
        super.onStop()
    }

    override fun onDestroy() {
        playerManager?.free()
        super.onDestroy()
    }

    /**
     * Reports start once the player is ready at the saved position, so the first one does not
     * overwrite the saved progress with 0; they stop while the screen is left.
     */
    override fun onReady(play: Boolean) {
        val length = playerManager?.getDuration() ?: 0
        // Example: startPercent 40 and a length of 600 set the position to 600 × 1000 × 40 / 100 =
        // 240000, and reporting waits for the next onReady. Values of 0 or 100 skip the seek.
        if (startPercent in 1..99 && length > 0) {
            playerManager?.setProgress(length * 1000 * startPercent / 100)
        } else if (play && !reporting) {
            reporting = true
            presenter.startWatchTimer()
        }
        // Cleared so the seek happens at most once; the onReady that follows the seek can then
        // start reporting.
        startPercent = 0
    }

    override fun onError(desc: String) {
        toast(desc)
    }

    override fun onEnd() {
        finish()
    }

    override fun onIdle() {}

    override fun onBuffering() {}

    override fun onScreenStateChange() {
        changeOrientation()
    }

    override fun onPlayerChanged(isChromeCast: Boolean, pos: Long) {
        // Restarts the same single stream on the newly chosen player at pos.
        playerManager?.setMoviesStreamUrlAndStartPlayback(streamUrls, progress = pos)
    }

    companion object {
        /**
         * The season travels as JSON; onCreate takes the episode marked chosen in it as episodeId.
         */
        fun createIntent(ctx: Context, link: String?, name: String, type: String?, season: Season?, progress: Int): Intent =
            Intent(ctx, ActivityWatch::class.java)
                .putExtra(C.MOVIE_LINK, link)
                .putExtra(C.MOVIE_NAME, name)
                .putExtra(C.TYPE, type)
                .putExtra(C.SERIAL_DATA, Gson().toJson(season))
                .putExtra(C.MOVIE_PROGRESS, progress)

        /**
         * A null movieId is stored as 0, the same value onCreate falls back to.
         */
        fun createIntent(ctx: Context, link: String?, name: String, type: String?, movieId: Long?, progress: Int): Intent =
            Intent(ctx, ActivityWatch::class.java)
                .putExtra(C.MOVIE_LINK, link)
                .putExtra(C.MOVIE_NAME, name)
                .putExtra(C.TYPE, type)
                .putExtra(C.MOVIE_ID, movieId ?: 0L)
                .putExtra(C.MOVIE_PROGRESS, progress)
    }
}
