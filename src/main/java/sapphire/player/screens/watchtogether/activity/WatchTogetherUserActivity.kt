/*
 * Joins a shared viewing room as a viewer and keeps local playback in step with the room. The room
 * id comes from the last path segment of the launching intent's data. The view model loads the
 * room and its movie. When they arrive, the activity opens the room's socket, builds the player
 * and starts the room's watch link. After that, room events from the view model seek and then play
 * or pause. On the first ready state after each load, the player pauses and asks the view model
 * for the room's current position. The chat dialog shares the same view model, which also drives
 * the unread badge.
 */
package sapphire.player.screens.watchtogether.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.Surface
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.cast.framework.CastContext
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_user_watch_together.*
import sapphire.player.R
import sapphire.player.extensions.castContextOrNull
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.extensions.snackbar
import sapphire.player.generals.App
import sapphire.player.generals.C
import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.movie.Season
import sapphire.player.model.movie.StreamUrl
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.player.PlayerManager
import sapphire.player.player.PlayerSimpleListener
import sapphire.player.screens.base.BaseActivity
import sapphire.player.screens.watchtogether.chat.WatchTogetherChatDialogFragment

class WatchTogetherUserActivity : BaseActivity(), PlayerSimpleListener {

    /**
     * Zero-based index of the room's episode within the season found for it; the title shows it
     * plus one.
     */
    private var episodePosition: Int = 0

    @Inject
    lateinit var factory: WatchTogetherViewModelFactory
    /**
     * Lazy, so the factory injected in init is already set when the view model is first used.
     */
    private val viewModel: WatchTogetherViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            factory
        )[WatchTogetherViewModel::class.java]
    }
    private var playerManager: PlayerManager? = null
    private var isChromeCast: Boolean = false

    private var movieDetails: MovieDetails? = null
    private var watchroom: Watchroom? = null

    private var chatDialog: WatchTogetherChatDialogFragment? = null

    /**
     * While true, the next onReady pauses and requests the room's current position, then clears
     * it; each load sets it back to true.
     */
    private var firstLaunch: Boolean = true

    init {
        App.networkComponent.inject(this)
    }

    private var season: Season? = null

    private var castContext: CastContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_watch_together)

        // A path whose last segment is 42 gives 42; missing data gives 0.
        val watchroomId = intent.data?.pathSegments?.last()?.toLong() ?: 0L

        chat?.setOnClickListener {
            // The dialog gets this activity's view model, so chat and playback work on the same
            // instance.
            chatDialog = WatchTogetherChatDialogFragment().also { it.viewModel = viewModel }
            chatDialog?.show(supportFragmentManager, null)
        }

        viewModel.watchroomAndMovieLiveData.observe(this, Observer { result ->
            buffering.gone()
            if (result.isSuccess) {
                result.getOrNull()?.let { data ->
                    watchroom = data.first
                    movieDetails = data.second
                    if (data.second.isSerial) {
                        // Picks the first season holding an episode with the room's episodeId; if
                        // none matches, season stays null and the position falls back to 0.
                        season = data.second.serial_data?.firstOrNull { season ->
                            season.episodes.any { episode -> episode.id == data.first.episodeId }
                        }
                        episodePosition =
                            season?.episodes?.indexOfFirst { it.id == data.first.episodeId } ?: 0
                    }

                    // The socket is opened only when the room carries a link.
                    watchroom?.socketLink?.let { link -> viewModel.initSocket(link, watchroomId) }

                    // The player must exist before baseInit, because baseInit starts playback
                    // through playerManager.
                    initPlayer()

                    baseInit()

                    firstLaunch = true

                }
            } else buffering?.snackbar(result.exceptionOrNull()?.message)
        })
        // The spinner shown next is hidden by the observer above on both success and failure.
        viewModel.loadWatchroomAndMovie(watchroomId)
        buffering.show()

        closeMovie.setOnClickListener { finish() }

        // The badge is visible only for counts above zero.
        viewModel.unreadCountLiveData.observe(this, Observer { count ->
            if (count > 0) {
                unread_count.show()
                unread_count.text = count.toString()
            } else unread_count.gone()
        })
    }

    private fun baseInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        setResult(Activity.RESULT_OK)

        if (watchroom?.movie?.isSerial == true) {
            // The serial check reads the room's movie, not movieDetails; season 2 with
            // episodePosition 4 gives a second line of "2 сезон 5 серия".
            movie_name.text =
                "${movieDetails?.name}\n" + "${season?.season_number} сезон ${(episodePosition + 1)} серия"
        } else {
            movie_name.text = movieDetails?.name
        }

        startPlay()

        // A relogin runs this again: the earlier observer goes, so each event is followed once.
        viewModel.eventLiveData.removeObservers(this)
        viewModel.eventLiveData.observe(this, Observer { data ->
            data?.let {
                if (it.isAction) {
                    it.action?.let { action ->
                        playerManager?.setProgress((action.time ?: 0L) * 1000)
                        // Plays only when the action is started and not paused; every other
                        // combination pauses.
                        if (action.isStart && !action.isPaused) {
                            exo_play.performClick()
                        } else {
                            exo_pause.performClick()
                        }
                    }
                } else if (it.isCurrent) {
                    it.current?.let { current ->
                        playerManager?.setProgress((current.time ?: 0L) * 1000)
                        // A current-position reply always resumes playback after seeking.
                        exo_play.performClick()
                    }
                }
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        chatDialog?.onOrientationChanged()
    }

    private fun initPlayer() {
        castContext = castContextOrNull()
        // True unless the display is at its natural rotation; if no display is returned, the
        // rotation is null, so this is also true.
        val onlyLandscape = getDefaultDisplay()?.rotation != Surface.ROTATION_0
        playerManager =
            PlayerManager(this, castContext, onlyLandscape, movie_simple_player, movie_cast_control_view, this, false)
    }

    private fun startPlay(progress: Long = 0) {
        // Plays one stream built from the room's watch link, an empty string if absent, as
        // video/mp4, at index 0 from the given position.
        playerManager?.setMoviesStreamUrlAndStartPlayback(
            arrayListOf(
                StreamUrl(
                    watchroom?.watchLink ?:"",
                    "",
                    "video/mp4"
                )
            ), 0, progress
        )
    }

    /**
     * Switching between local and cast playback restarts the watch link at index 0, at the old
     * player's position.
     */
    override fun onPlayerChanged(isChromeCast: Boolean, pos: Long) {
        this.isChromeCast = isChromeCast
        startPlay(pos)
    }

    override fun onEnd() {
    }


    override fun onError(desc: String) {
        buffering.gone()
    }

    override fun onBuffering() {
        // Episode navigation is disabled while buffering and re-enabled in onReady.
        prev.isEnabled = false
        next.isEnabled = false
        buffering.show()
    }

    override fun onReady(play: Boolean) {
        prev.isEnabled = true
        next.isEnabled = true
        buffering.gone()

        // The first ready state after a load holds playback paused until the room replies with its
        // current position.
        if (firstLaunch) {
            firstLaunch = false
            exo_pause.performClick()
            viewModel.sendCheckCurrent()
        }
        // The screen is kept on only while the player reports playing.
        if (play) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onIdle() {
        buffering.gone()
    }

    override fun onScreenStateChange() {
        changeOrientation()
        changeScreenState()
    }

    private fun onRelogin() {
        baseInit()
    }

    private fun goEpisode(i: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the C.MAKE_UPD request returns OK, baseInit runs again: title, playback restart
        // and event subscription.
        if (requestCode == C.MAKE_UPD && resultCode == Activity.RESULT_OK) {
            onRelogin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs only once the room and movie have loaded; it resumes and asks the room for its
        // position to catch up.
        if (watchroom != null && movieDetails != null) {
            exo_play.performClick()
            viewModel.sendCheckCurrent()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing goes through the on-screen pause control, the same way room events do.
        exo_pause.performClick()
    }
}
