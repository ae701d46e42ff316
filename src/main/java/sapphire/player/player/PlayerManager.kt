/*
 * Plays streams on a local ExoPlayer or, when a cast session exists, on a CastPlayer, and keeps
 * whichever is active in currentPlayer. Loading, seeking, volume and the progress queries all act
 * on that current player, so their effects depend on which one it is. Locally, TV urls load as HLS
 * and movies as progressive streams, both with an auth header; while casting, the whole url list
 * is queued. Both players share one event listener that turns player states into
 * PlayerSimpleListener calls. The init block wires everything and picks the first player, and
 * free() unwires and releases both players.
 */
package sapphire.player.player

import android.content.Context
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.SeekBar

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.video.VideoFrameMetadataListener
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.prefs
import sapphire.player.model.movie.StreamUrl

import timber.log.Timber

import uz.sapphire.playerlive.R

class PlayerManager(
    context: Context,
    castContext: CastContext?,
    isFullScreen: Boolean,
    simplePlayerView: PlayerView,
    castPlayerView: PlayerControlView,
    listener: PlayerSimpleListener?, isIpTv: Boolean
) : View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,
    VideoFrameMetadataListener {

    /**
     * Holds either simplePlayer or castPlayer; it is null only until setCurrentPlayer runs at the
     * end of init.
     */
    private var currentPlayer: Player? = null

    var simplePlayerView: PlayerView
    var castPlayerView: PlayerControlView

    val player: Player?
        get() = currentPlayer
    private val audioManager: AudioManager
    private var isFullScreen: Boolean

    private var listener: PlayerSimpleListener?

    private var isIpTv: Boolean

    // The seek bar drives the media volume while playing locally
    override fun onProgressChanged(
        seekBar: SeekBar,
        position: Int,
        byUserChange: Boolean
    ) {
        // Only drags by the user change the volume, so programmatic changes to the bar leave the
        // volume alone.
        if (byUserChange) {
            // While casting, the bar has no effect; locally its position is used as the
            // STREAM_MUSIC volume index as is, and flag 0 shows no system volume UI.
            if (currentPlayer == simplePlayer) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, position, 0)
            }
        }
    }

    override fun onClick(view: View) {
        // Only the screen_mode view reacts, and other clicks are ignored.
        if (view.id == R.id.screen_mode) listener?.onScreenStateChange()
    }

    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?
    ) {

    }

    /**
     * Uses adaptive track selection; its parameters are replaced with defaults in init after the
     * player is built.
     */
    private val trackSelector: DefaultTrackSelector
    private val rendererFactory: DefaultRenderersFactory
    private val loadControl: DefaultLoadControl
    private val simplePlayer: SimpleExoPlayer
    /**
     * Null when no CastContext was given, in which case every cast branch does nothing.
     */
    private val castPlayer: CastPlayer?
    private val trackNameProvider: DefaultTrackNameProvider

    /**
     * Listeners are removed before each release, and both views drop their player so they no
     * longer point at released players.
     */
    fun free() {
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.removeListener(playerListener)
        castPlayer?.release()
        castPlayerView.player = null
        simplePlayer.removeListener(playerListener)
        simplePlayer.release()
        simplePlayerView.player = null
    }

    /**
     * Locally only the first url is played, as HLS; on cast every url is queued, starting at index
     * from and position pos in milliseconds. An empty list returns silently, unlike the movie
     * variant, which reports an error.
     */
    fun setTvStreamUrlAndStartPlayback(
        urls: ArrayList<StreamUrl>,
        from: Int = 0,
        pos: Long = 0
    ) {
        if (urls.isEmpty()) return
        if (currentPlayer == simplePlayer) {
            simplePlayer.setMediaSource(
                HlsMediaSource.Factory(DefaultHttpDataSourceFactory("player-live-tv_streaming").apply {
                    // Sends the stored token in an "auth" header, or an empty value when there is
                    // none.
                    defaultRequestProperties.set("auth", prefs.token ?: "")
                })
                    .createMediaSource(MediaItem.fromUri(Uri.parse(urls.first().url)))
                    .apply {
                        // Handler() binds to the calling thread's looper; the attached listener
                        // overrides nothing, so these events have no effect.
                        this.addEventListener(Handler(), mediaSourceEventListener)
                    })
            simplePlayer.prepare()
            // A local seek happens only for pos > 0, so playback starts at the default position
            // otherwise.
            if (pos > 0) simplePlayer.seekTo(pos)
        } else {
            val mediaQueueItems: Array<MediaQueueItem> =
                urls.map { buildMediaQueueItem(it) }.toTypedArray()
            castPlayer?.loadItems(mediaQueueItems, from, pos, Player.REPEAT_MODE_OFF)
        }
    }

    /**
     * Like the TV variant, but locally uses a progressive source and always seeks, even to 0; an
     * empty list is reported through onError.
     */
    fun setMoviesStreamUrlAndStartPlayback(
        urls: ArrayList<StreamUrl>,
        from: Int = 0,
        progress: Long = 0
    ) {
        if (urls.isEmpty()) {
            listener?.onError("url is empty")
            return
        }
        if (currentPlayer == simplePlayer) {
            simplePlayer.setMediaSource(
                ProgressiveMediaSource.Factory(
                    DefaultHttpDataSourceFactory("movie-streaming").apply {
                        defaultRequestProperties.set("auth", prefs.token ?: "")
                    })
                    .createMediaSource(MediaItem.fromUri(Uri.parse(urls[0].url)))
            )
            simplePlayer.prepare()
            simplePlayer.seekTo(progress)
        } else {
            val mediaQueueItems: Array<MediaQueueItem> =
                urls.map { buildMediaQueueItem(it) }.toTypedArray()
            castPlayer?.loadItems(mediaQueueItems, from, progress, Player.REPEAT_MODE_OFF)
        }
    }

    /**
     * Whole seconds, truncated: 125400 ms gives 125; with no player it falls back to 1000 ms,
     * giving 1.
     */
    val progress: Long get() {
        return TimeUnit.MILLISECONDS.toSeconds(currentPlayer?.currentPosition ?: 1000)
    }

    fun getDuration(): Long {
        return TimeUnit.MILLISECONDS.toSeconds(currentPlayer?.duration ?: 1000)
    }

    /**
     * Takes milliseconds, unlike the progress getter, which reports seconds; it is ignored while
     * casting.
     */
    fun setProgress(progress: Long = 0) {
        if (currentPlayer == simplePlayer) {
            simplePlayer.seekTo(progress)
        }
    }

    /**
     * Checks simplePlayer, so it does nothing while casting or paused; for example, 42000 ms moves
     * to 52000 ms.
     */
    fun fastForward() {
        if (simplePlayer.isPlaying) {
            val pos = (currentPlayer?.currentPosition ?: 1000) + fastForwardRewindValue
            simplePlayer.seekTo(pos)
        }
    }

    /**
     * Clamped at zero: a position of 4000 ms gives -6000, which becomes 0.
     */
    fun rewind() {
        if (simplePlayer.isPlaying) {
            val pos = ((currentPlayer?.currentPosition ?: 1000) - fastForwardRewindValue)
                .coerceAtLeast(0)
            simplePlayer.seekTo(pos)
        }
    }

    val isPlaying: Boolean get() {
        return currentPlayer?.isPlaying ?: false
    }

    /**
     * Switching to the player already in use does nothing. The new player gets no media here; it
     * is only set to play once ready, and the listener learns which player is active and where the
     * old one stopped, in milliseconds.
     */
    private fun setCurrentPlayer(currentPlayer: Player?) {
        if (this.currentPlayer == currentPlayer) {
            return
        }

        // This read must come before stop(true), which resets the old player's position; in init
        // the old player is null, so the position is 0 and nothing is stopped.
        val position = this.currentPlayer?.currentPosition ?: 0
        this.currentPlayer?.stop(true)
        this.currentPlayer = currentPlayer

        currentPlayer?.playWhenReady = true

        if (this.currentPlayer == simplePlayer) {
            simplePlayerView.show()
            castPlayerView.hide()
            listener?.onPlayerChanged(false, position)
        } else {
            simplePlayerView.gone()
            castPlayerView.show()
            listener?.onPlayerChanged(true, position)
        }
    }

    /**
     * Only flips the flag; no view or player changes here.
     */
    fun changeOrientation() {
        this.isFullScreen = !this.isFullScreen
    }

    /**
     * Uses the url as the content id, the title as movie metadata and mimeTypes as the content
     * type; the item is marked buffered for both TV and movie queues.
     */
    private fun buildMediaQueueItem(streamInfo: StreamUrl): MediaQueueItem {
        val movieMetadata: MediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        movieMetadata.putString(MediaMetadata.KEY_TITLE, streamInfo.title)

        val mediaInfo: MediaInfo = MediaInfo.Builder(streamInfo.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(streamInfo.mimeTypes)
            .setMetadata(movieMetadata)
            .build()
        return MediaQueueItem.Builder(mediaInfo).build()
    }

    /**
     * A getter, so each read builds a new listener; free() clears it by passing null.
     */
    private val castSessionListener get() = object : SessionAvailabilityListener {
        override fun onCastSessionAvailable() {
            castPlayer?.let {
                setCurrentPlayer(it)
            }

        }

        override fun onCastSessionUnavailable() {
            setCurrentPlayer(simplePlayer)
        }

    }

    /**
     * Shared by both players, so a callback does not say which player raised it.
     */
    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
        ) {
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
            when (state) {
                Player.STATE_IDLE -> {
                    listener?.onIdle()
                }

                Player.STATE_BUFFERING -> {
                    listener?.onBuffering()
                }

                Player.STATE_READY -> {
                    // Passes playWhenReady so the receiver can tell a ready-and-playing player
                    // from a ready-but-paused one.
                    listener?.onReady(playWhenReady)
                }
                Player.STATE_ENDED -> {
                    listener?.onEnd()
                }
            }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Falls back to "unknown error" when the exception has no message.
            listener?.onError(error.message ?: "unknown error")
        }

        override fun onPositionDiscontinuity(@Player.DiscontinuityReason reason: Int) {

        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            Timber.d(Gson().toJson(playbackParameters))
        }

        override fun onSeekProcessed() {

        }
    }

    /**
     * setCurrentPlayer must come last, because it uses both views, both players and the listener
     * assigned above.
     */
    init {
        this.isFullScreen = isFullScreen
        this.simplePlayerView = simplePlayerView
        this.castPlayerView = castPlayerView
        this.listener = listener
        this.isIpTv = isIpTv

        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.trackNameProvider = DefaultTrackNameProvider(context.resources)

        trackSelector = DefaultTrackSelector(
            context, AdaptiveTrackSelection.Factory()
        )

        rendererFactory =
            DefaultRenderersFactory(context)

        loadControl = DefaultLoadControl()

        simplePlayer = SimpleExoPlayer.Builder(context, rendererFactory)
            .setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        castPlayer = if (castContext == null) null else CastPlayer(castContext)
        // free() undoes these three.
        castPlayer?.setSessionAvailabilityListener(castSessionListener)
        castPlayer?.addListener(playerListener)
        castPlayerView.player = castPlayer
        trackSelector.parameters = DefaultTrackSelector.ParametersBuilder(context).build()
        simplePlayer.addListener(playerListener)
        simplePlayer.setVideoFrameMetadataListener(this@PlayerManager)

        this.simplePlayerView.player = simplePlayer

        // Starts on the cast player only when a cast session already exists; otherwise it starts
        // locally.
        setCurrentPlayer(if (castPlayer?.isCastSessionAvailable  == true && castPlayer != null) castPlayer else simplePlayer)
    }

    /**
     * Kotlin initializes this after the init block, so init must not use it; it is only read when
     * a TV stream is loaded.
     */
    private val mediaSourceEventListener = object : MediaSourceEventListener {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    companion object {
        /**
         * Step in milliseconds, that is 10 seconds.
         */
        const val fastForwardRewindValue: Int = 10000
    }

}
