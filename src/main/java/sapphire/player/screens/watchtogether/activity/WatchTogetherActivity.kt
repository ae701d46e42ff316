/*
 * Runs a watch-together room screen. The room and movie details arrive as JSON intent extras, a
 * PlayerManager plays the room's watch link, and a WatchTogetherViewModel connected to the room's
 * socket carries playback state and chat. onCreate builds the views, sets up casting and the
 * title, creates the player, then opens the socket. Playback starts from a short delayed post, so
 * it runs only after the player exists. Player callbacks are turned into start and stop calls on
 * the view model, and its time requests are answered with the current progress. contentPosition is
 * shared by pause, player switches and restarts so playback resumes where it left off.
 */
package sapphire.player.screens.watchtogether.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.github.vkay94.dtpv.DoubleTapPlayerView
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.Gson

import javax.inject.Inject

import sapphire.player.R
import sapphire.player.extensions.castContextOrNull
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.generals.C
import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.movie.StreamUrl
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.player.PlayerManager
import sapphire.player.player.PlayerSimpleListener
import sapphire.player.screens.base.BaseActivity
import sapphire.player.screens.watchtogether.chat.WatchTogetherChatDialogFragment

import timber.log.Timber

class WatchTogetherActivity : BaseActivity(), PlayerSimpleListener {

    /**
     * Filled by the injection in init, which runs during construction, so it is set before the
     * lazy viewModel first reads it.
     */
    @Inject
    lateinit var factory: WatchTogetherViewModelFactory

    private var castContext: CastContext? = null

    /**
     * Kept as a Lazy object rather than a delegate, so every use reads watchroom.value; it is
     * parsed from the DATA extra on first access.
     */
    private val watchroom = lazy {
        Watchroom.fromJson(intent.getStringExtra("DATA"))
    }

    /**
     * Gson returns null when the DATA3 extra is missing, which is why every use goes through
     * movieDetails?.
     */
    private val movieDetails by lazy {
        Gson().fromJson(intent.getStringExtra("DATA3"), MovieDetails::class.java)
    }

    // Season that contains the room's episode
    private val season by lazy {
        // Null when movieDetails or its serial_data is null, or when no season lists an episode
        // whose id equals the room's episodeId.
        movieDetails?.serial_data?.find { s -> s.episodes.any { it.id == watchroom.value.episodeId } }
    }

    private var isSerial = false
    private var isLocked = false

    private val viewModel by lazy {
        ViewModelProvider(viewModelStore, factory)
            .get(WatchTogetherViewModel::class.java)
    }

    private var chatDialog: WatchTogetherChatDialogFragment? = null

    private var playerManager: PlayerManager? = null

    /**
     * Resume point that startPlay multiplies by 1000 before handing it to the player.
     */
    private var contentPosition = 0L
    private var contentAssetIndex = 0
    private var movieLink = ""
    /**
     * -1 marks "not yet chosen". onCreate replaces it with the DATA2 extra, or 0 when that is
     * absent, and the serial title shows it plus one, so position 0 reads as episode 1.
     */
    private var chosenEpisodePosition = -1
    private var isChromeCast = false

    private var fromUser: Boolean = false

    init {
        App.networkComponent.inject(this)
        movieLink = ""
        chosenEpisodePosition = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_together)
        if (chosenEpisodePosition == -1)
            chosenEpisodePosition = intent.getIntExtra("DATA2", 0)
        findViewById<ImageView>(R.id.closeMovie).setOnClickListener { finish() }
        // baseInit must run first because it sets the castContext that initPlayer reads.
        baseInit()
        initPlayer()
        // The socket is opened only when the room carries a socket link; without one, no events or
        // chat reach the view model.
        watchroom.value.socketLink?.let {
            viewModel.initSocket(
                it,
                watchroom.value.id,
                false,
                true
            )
        }

        findViewById<FrameLayout>(R.id.chat).setOnClickListener {
            // Each tap creates a new dialog and keeps the latest one in chatDialog, so orientation
            // changes can be forwarded to it.
            chatDialog = WatchTogetherChatDialogFragment().also { dialog ->
                dialog.viewModel = viewModel
                dialog.show(supportFragmentManager, null)
            }
        }

        viewModel.isAdmin = true

        // Time events are answered with the current progress and whether playback is running; chat
        // events are only logged here.
        viewModel.eventLiveData.observe(this, {
            if (it?.isCurrent == true) {
                if (it.current?.isTimeEvent == true) viewModel.sendCurrent(
                    playerManager?.progress ?: 0L,
                    playerManager?.isPlaying == true
                )
            } else if (it?.isChat == true) Timber.d(it.toString())
        })

        // The badge shows the count only when it is above zero; otherwise it is removed from the
        // layout.
        viewModel.unreadCountLiveData.observe(this, {
            if (it > 0) {
                findViewById<TextView>(R.id.unread_count).apply {
                    show(); text = it.toString()
                }
            } else {
                findViewById<TextView>(R.id.unread_count).gone()
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Saved before pausing, so a later startPlay, for example through onRelogin, resumes near
        // this point.
        contentPosition = playerManager?.progress ?: 0
        // Clicking the control view's pause button pauses through the same path as a user tap, and
        // a fixed chat message is then sent to the room.
        findViewById<ImageView>(R.id.exo_pause).performClick()
        viewModel.sendChatMessage("Я свернул приложение, подождите")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // chatDialog stays null until the chat button has been tapped, so nothing is forwarded
        // before then.
        chatDialog?.onOrientationChanged()
    }

    private fun initPlayer() {
        // The activity is passed both as the context and as the PlayerSimpleListener that receives
        // the callbacks below. The flag after castContext is true when the display is unknown or
        // rotated away from ROTATION_0.
        playerManager = PlayerManager(
            this,
            castContext,
            getDefaultDisplay().let { it == null || it.rotation != Surface.ROTATION_0 },
            findViewById<DoubleTapPlayerView>(R.id.movie_simple_player),
            findViewById<PlayerControlView>(R.id.movie_cast_control_view),
            this,
            false
        )
    }

    private fun baseInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        setResult(Activity.RESULT_OK)
        castContext = castContextOrNull()
        // Both branches end in startPlay. Only a serial gets the season and episode title; a film
        // shows just its name, and its prev and next arrows are dimmed.
        if (watchroom.value.movie?.isSerial == true) {
            isSerial = true
            initSerialListeners()
        } else {
            findViewById<TextView>(R.id.movie_name).text = watchroom.value.movie?.name
            findViewById<ImageView>(R.id.prev).alpha = 0.2f
            findViewById<ImageView>(R.id.next).alpha = 0.2f
            startPlay()
        }
    }

    private fun initSerialListeners() {
        // Example: chosenEpisodePosition 2 in a season numbered 1 gives the name, a line break,
        // then season 1 and episode 3.
        findViewById<TextView>(R.id.movie_name).text =
            watchroom.value.movie?.name +
                    "\n" + season?.season_number +
                    " сезон " +
                    (chosenEpisodePosition + 1).toString() +
                    " серия"

        formatPositions()
        startPlay()
    }

    /**
     * Removes any click listeners and dims both arrows, so episode switching is not offered from
     * these buttons.
     */
    private fun formatPositions() {
        findViewById<ImageView>(R.id.next).setOnClickListener(null)
        findViewById<ImageView>(R.id.next).alpha = 0.2f
        findViewById<ImageView>(R.id.prev).setOnClickListener(null)
        findViewById<ImageView>(R.id.prev).alpha = 0.2f
    }

    private fun goEpisode(diff: Int) {

    }

    private fun startPlay() {
        // Handler() binds to the main looper, so this runs after onCreate returns. By then
        // initPlayer has created playerManager, even though baseInit calls startPlay before it.
        Handler().postDelayed({
            playerManager?.setMoviesStreamUrlAndStartPlayback(
                arrayListOf(StreamUrl(watchroom.value.watchLink, "", "video/mp4")),
                progress = contentPosition * 1000
            )
            // Tells the view model that playback starts at the same resume point handed to the
            // player.
            viewModel.start(contentPosition)
        }, 50)
    }

    private fun onRelogin() {
        // Repeats setup, including startPlay from the saved contentPosition; the existing
        // playerManager is kept.
        baseInit()
    }

    override fun onPlayerChanged(isChromeCast: Boolean, pos: Long) {
        this.isChromeCast = isChromeCast
        // The new player goes on from where the old one was; pos is in milliseconds.
        contentPosition = pos / 1000
        // Example: pos 90500 becomes 90, and startPlay then hands the player 90000.
        startPlay()
    }

    override fun onError(desc: String) {
        findViewById<ProgressBar>(R.id.buffering).gone()
    }


    override fun onBuffering() {
        // While buffering, the arrows are disabled and the room is told that playback stopped at
        // the current progress; onReady reverses both.
        findViewById<ImageView>(R.id.prev).isEnabled = false
        findViewById<ImageView>(R.id.next).isEnabled = false
        findViewById<ProgressBar>(R.id.buffering).show()
        viewModel.stop(playerManager?.progress ?: 0L)
    }

    override fun onReady(play: Boolean) {
        findViewById<ImageView>(R.id.prev).isEnabled = true
        findViewById<ImageView>(R.id.next).isEnabled = true
        findViewById<ProgressBar>(R.id.buffering).gone()
        if (play) {
            viewModel.start(playerManager?.progress ?: 0L)
            // The screen is kept awake only while playing.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            viewModel.stop(playerManager?.progress ?: 0L)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The overlay's tag marks one-time setup. The first onReady attaches the animation
        // listener and the player, then sets the tag so later calls skip this block.
        if (findViewById<YouTubeOverlay>(R.id.youtubeOverlay).tag == null) {
            findViewById<YouTubeOverlay>(R.id.youtubeOverlay).performListener(
                object : YouTubeOverlay.PerformListener {
                    override fun onAnimationStart() {
                        // The cast control view is hidden while the double-tap overlay animates
                        // over the player.
                        playerManager?.castPlayerView?.hide()
                        findViewById<YouTubeOverlay>(R.id.youtubeOverlay).show()
                    }

                    override fun onAnimationEnd() {
                        findViewById<YouTubeOverlay>(R.id.youtubeOverlay).gone()
                    }
                })
            // The player is attached only if it already exists, but the tag is set either way, so
            // a missing player is not attached on later calls.
            playerManager?.player?.let {
                findViewById<YouTubeOverlay>(R.id.youtubeOverlay).player(it)
            }
            findViewById<YouTubeOverlay>(R.id.youtubeOverlay).tag = true
        }
    }

    override fun onIdle() {
        findViewById<ProgressBar>(R.id.buffering).gone()
    }

    override fun onEnd() { }

    override fun onScreenStateChange() {
        changeOrientation()
        changeScreenState()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the C.MAKE_UPD request reruns setup.
        if (requestCode == C.MAKE_UPD && resultCode == Activity.RESULT_OK)
            onRelogin()
    }

    override fun onBackPressed() {
        // Back asks for confirmation first: OK finishes the activity and Cancel just closes the
        // dialog.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.really_want_exit_watch_together))
            .setPositiveButton(R.string.btnOk) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.btnCancel, null)
            .create().show()
    }

}
