/*
 * Plays one IPTV channel live or one of its archived programs, next to a channel list, a per-day
 * program list and a date picker. The presenter answers loadView with viewLoaded, which starts the
 * live stream and asks for the day's programs. onProgramsLoaded fills the program adapter, and
 * picking a program or dragging the seek bar switches to an archive stream. The streaming flag
 * chooses the mode that setupChannelInfo, progressUpdate and onPlayerChanged follow, while
 * archiveProgram holds the program whose times drive the seek bar. A java.util.Timer moves the bar
 * on the UI thread and, when a program runs out, moves on to the next live or archived program;
 * PlayerManager is built in each onResume and freed in onPause.
 */
package sapphire.player.screens.iptvservice.channel

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_ip_tv_channel.*

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.model.movie.DateItem
import sapphire.player.model.movie.StreamUrl
import sapphire.player.model.retrofit.ChannelData
import sapphire.player.model.retrofit.ProgramArchiveUrlResponse
import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.model.retrofit.iptv.Program
import sapphire.player.model.retrofit.iptv.ProgramsResponse
import sapphire.player.player.PlayerManager
import sapphire.player.player.PlayerSimpleListener
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.iptvservice.channel.archives.DateAdapter
import sapphire.player.screens.iptvservice.channel.archives.ProgramsAdapter
import sapphire.player.screens.iptvservice.channel.channels.ChannelsScreenAdapter

import timber.log.Timber

/**
 * Implements IpTvPlayerView for the presenter's answers and PlayerSimpleListener for the player's
 * state callbacks, and both sets feed the same timer, seek bar and mode flag.
 */
class IpTvPlayerActivity : BaseMvpActivity<IpTvPlayerView, IpTvPlayerPresenter>(), IpTvPlayerView,
    PlayerSimpleListener {

    /**
     * The presenter is taken from the app's network component rather than built here.
     */
    override fun createPresenter(): IpTvPlayerPresenter {
        return App.networkComponent.ipTvChannelPresenter()
    }

    override lateinit var progressView: View
    /**
     * The live program whose program_begin_time and program_end_time set the bar in live mode.
     */
    private var currentProgram: Program? = null
    /**
     * After viewLoaded this is the same object as currentProgram; after a program pick it is the
     * picked program. Its begin_time is the base for seek timestamps and its isNowPlayingTime the
     * offset in seconds.
     */
    internal var archiveProgram: Program? = null
    private var currenLiveProgram: Program? = null
    private var playerManager: PlayerManager? = null
    private var castContext: CastContext? = null
    private var selectedChannel: IpTvChannel? = null
    private var programsAdapter: ProgramsAdapter? = null
    private var dateAdapter: DateAdapter? = null
    internal var channelsScreenAdapter: ChannelsScreenAdapter? = null
    private var channelsManager: LinearLayoutManager? = null
    /**
     * 0 means no channel has been chosen yet, and baseInit only reads the intent extra in that
     * case.
     */
    internal var currentChannelId: Long = 0
    /**
     * Only one timer is held; progressUpdate and onPause cancel it before replacing or dropping
     * it.
     */
    internal var programTimeProgress: Timer? = null
    private var currentChosenDateTimestamp: Long? = 0
    private var currentChosenDate: String = ""
    private var channelChanged: Boolean = true
    internal var chData: ChannelData? = null
    /**
     * A copy of the program adapter's list, taken in viewLoaded and onProgramSelected;
     * changeArchiveProgram steps through this copy, not the adapter.
     */
    private var currentPlayedProgramsList: ArrayList<Program> = ArrayList()
    /**
     * Index into currentPlayedProgramsList of the archive program now playing.
     */
    private var currentArchivePosition: Int = 0
    /**
     * true in live mode, false while an archive program plays.
     */
    internal var streaming: Boolean = true
    /**
     * Lets only one favourite request run at a time; favoriteAdded, removeFromFavorites and
     * showError clear it.
     */
    internal var favoriteAdding: Boolean = false

    companion object {

        /**
         * The channel id travels as the "channel" Long extra, which baseInit reads back with 0 as
         * its default.
         */
        fun createIntent(ctx: Context, channel: Long): Intent {
            return Intent(ctx, IpTvPlayerActivity::class.java)
                .putExtra("channel", channel)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ip_tv_channel)
        try {
            // If this throws, castContext stays null and PlayerManager is later built with a null
            // cast context.
            castContext = CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        baseInit()
        // changeScreenState runs here only when the activity is re-created from saved state.
        if (savedInstanceState != null) {
            changeScreenState()
        }

    }

    override fun onResume() {
        super.onResume()
        // A new PlayerManager on each resume pairs with the free in onPause; the landscape flag is
        // read from the current orientation.
        initPlayer()
    }

    private fun initPlayer() {
        playerManager = PlayerManager(
            this, castContext, resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            simple_player, cast_player, this, true
        )
    }

    private fun baseInit() {
        program_progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Stops the timer so its ticks do not move the thumb while the user drags it.
                progressUpdate(false)
            }

            // Example: begin_time 1000 and the thumb released at 300 give a request for 1300 with
            // offset 300, and programUrlLoaded starts playback there. If 1300 is not before now in
            // seconds, viewLoaded(chData) plays the channel live again from the last loaded data.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                programTimeProgress?.cancel()
                programTimeProgress?.purge()
                // request the archive at the picked position, or go back to live if it is in the future
                if (archiveProgram?.begin_time!! + program_progress.progress < System.currentTimeMillis() / 1000) {
                    presenter.getProgramUrl(
                        archiveProgram!!.cid,
                        archiveProgram!!.pid,
                        archiveProgram!!.begin_time!! + program_progress.progress,
                        program_progress.progress
                    )
                } else {
                    viewLoaded(chData)
                }
            }
        })
        currentChosenDateTimestamp = System.currentTimeMillis()
        progressView = findViewById<ProgressBar>(R.id.exo_buffering)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorBlack)

        // Keeps an id that is already set and reads the intent only when none is.
        if (currentChannelId == 0L) {
            currentChannelId = intent.getLongExtra("channel", 0L)
        }
        // Uses the same dd.MM.yyyy pattern as getDates, because dates are compared as strings.
        currentChosenDate = SimpleDateFormat(
            "dd.MM.yyyy",
            Locale.getDefault()
        ).format(System.currentTimeMillis())
        initTabs()
        initChannelsView()
        initProgramsView()
        presenter.loadView(currentChannelId)
        // Toggles by is_favorite: 1 removes, any other value adds. The spinner replaces the header
        // button only when the tapped channel is the one playing.
        ifFavorite.setOnClickListener {
            selectedChannel?.let {
                if (!favoriteAdding) {
                    favoriteAdding = true
                    it.id?.let { id ->
                        if (id == currentChannelId) {
                            favoriteProgress.show()
                            ifFavorite.gone()
                        }
                    }
                    if (it.is_favorite == 1)
                        presenter.removeFromFavorites(it)
                    else
                        presenter.addToFavorites(it)
                }
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        // Shows or hides the channel list on each tap.
        screen_mode?.setOnClickListener {
            channels_group?.let {
                if (channels_group != null && channels_group.visibility == View.VISIBLE) {
                    channels_group?.gone()
                } else {
                    channels_group?.show()
                }
            }
        }

    }

    //region stuff
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Timber.d(keyCode.toString())
        // The three confirm keys all toggle the player controller and consume the event.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                Timber.d("center")
                switchControlVisibility()
                return true
            }
            KeyEvent.KEYCODE_ENTER -> {
                Timber.d("center")
                switchControlVisibility()
                return true
            }
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                Timber.d("center")
                switchControlVisibility()
                return true
            }
            // Back is consumed only to hide a visible controller; otherwise it reaches
            // super.onKeyUp after the when.
            KeyEvent.KEYCODE_BACK -> {
                Timber.d("back")
                if (playerManager != null && playerManager!!.simplePlayerView != null && playerManager!!.simplePlayerView!!.isControllerVisible) {
                    if (playerManager?.simplePlayerView != null)
                        playerManager!!.simplePlayerView?.hideController()
                    return true
                }
            }
            else -> {
                return super.onKeyUp(keyCode, event)
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun switchControlVisibility() {
        playerManager?.let {
            // Each toggle also sets the controller's auto-hide delay to 20 seconds (20000 ms).
            it.simplePlayerView?.controllerShowTimeoutMs = TimeUnit.SECONDS.toMillis(20).toInt()
        }
        if (playerManager != null && playerManager!!.simplePlayerView != null && playerManager!!.simplePlayerView!!.isControllerVisible) {
            if (playerManager?.simplePlayerView != null)
                playerManager!!.simplePlayerView?.hideController()
            return
        }
        showControl()
    }

    private fun showControl() {
        if (playerManager?.simplePlayerView != null)
            playerManager!!.simplePlayerView?.showController()
    }

    private fun initTabs() {
        // Up on either tab brings a hidden controller back and consumes the key; while the
        // controller shows, it returns false and the key goes on to normal focus handling.
        val keyListener = View.OnKeyListener { view, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event?.action == KeyEvent.ACTION_UP) {

                if (playerManager != null && playerManager!!.simplePlayerView != null && !playerManager!!.simplePlayerView!!.isControllerVisible) {
                    if (playerManager?.simplePlayerView != null)
                        playerManager!!.simplePlayerView?.showController()
                    return@OnKeyListener true
                }
            }
            return@OnKeyListener false
        }
        tabLayout.getTabAt(0)?.view?.setOnKeyListener(keyListener)

        tabLayout.getTabAt(1)?.view?.setOnKeyListener(keyListener)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 is the channel list, tab 1 the program list with its date picker.
                when (tab?.position) {
                    0 -> {
                        viewChannels.show()
                        viewPrograms.gone()
                        // Leaving the programs tab also closes the date picker, which stays closed
                        // when tab 1 is selected again, with the program list back in its place.
                        if (pickDate.visibility == View.VISIBLE) recyclerArchive.show()
                        pickDate.gone()
                    }
                    1 -> {
                        viewChannels.gone()
                        viewPrograms.show()
                    }
                }
            }

        })
    }

    /**
     * Called by the presenter after each loadView, and by the seek bar to go back to live. Stores
     * the channel data, restarts the live HLS stream, switches to live mode and then reloads the
     * chosen date's programs.
     */
    override fun viewLoaded(channelData: ChannelData?) {
        chData = channelData
        selectedChannel = channelData?.channel
        currentProgram = channelData?.channel?.current_program
        archiveProgram = channelData?.channel?.current_program
        // The copy is the adapter's list as it stands before the new programs arrive.
        currentPlayedProgramsList.clear()
        programsAdapter?.data?.let {
            if (it.isNotEmpty()) {
                currentPlayedProgramsList.addAll(it)
            }
        }

        currentProgram?.let {
            // archiveProgram and currentProgram are one object here, so this copies the live times
            // into the begin_time and end_time that the seek bar reads.
            archiveProgram?.begin_time = it.program_begin_time
            archiveProgram?.end_time = it.program_end_time
        }
        // The !! below needs watch_data.link, because a null link throws once the URL is read.
        selectedChannel?.current_program?.url = channelData?.watch_data?.link
        ifFavorite.setImageResource(if (channelData?.channel?.is_favorite == 1) R.drawable.ic_fav else R.drawable.ic_fav_no_select)
        playerManager?.setTvStreamUrlAndStartPlayback(
            arrayListOf(
                StreamUrl(
                    selectedChannel?.current_program?.url!!, "", MimeTypes.APPLICATION_M3U8
                )
            )
        )
        streaming = true
        setupChannelInfo()
        // Stops the timer; onReady starts it again once the new stream plays.
        progressUpdate(false)
        // The program list stays hidden behind its spinner until onProgramsLoaded.
        recyclerArchive.gone()
        archiveProgress.show()
        presenter.loadPrograms(currentChannelId, currentChosenDate, false)
    }

    /**
     * Reached through ChannelSelectHandler; the actual switch happens when viewLoaded comes back
     * from loadView.
     */
    internal fun onChannelSelected(channel: IpTvChannel) {
        channel.id?.let { id ->
            currentChannelId = id
        }
        isFavorite?.isSelected = channel.is_favorite == 1
        channelChanged = true
        presenter.loadView(channel.id)
    }

    /**
     * Starts an archive program from its beginning, since isNowPlayingTime is set to 0. pos
     * becomes currentArchivePosition, and the list copy is refreshed so changeArchiveProgram steps
     * through the list this program came from. Without url_android the player keeps its stream
     * while the mode and bar still switch to archive.
     */
    internal fun onProgramSelected(pos: Int, program: Program, name: String) {
        currentArchivePosition= pos
        archiveProgram = program
        currentPlayedProgramsList.clear()
        programsAdapter?.data?.let {
            if (it.isNotEmpty()) {
                currentPlayedProgramsList.addAll(it)
            }
        }
        program.url_android?.let {
            playerManager?.setTvStreamUrlAndStartPlayback(
                arrayListOf(
                    StreamUrl(
                        it, "", MimeTypes.APPLICATION_M3U8
                    )
                )
            )
        }
        streaming = false
        archiveProgram?.isNowPlayingTime = 0
        setupChannelInfo()
        progressUpdate(false)
    }

    /**
     * The presenter's answer to getProgramUrl. currentProgress is the offset in seconds inside
     * archiveProgram and is stored so the bar and labels start there. Without url_android nothing
     * is played and the bar is not redrawn, though the mode is already archive.
     */
    override fun programUrlLoaded(
        data: ProgramArchiveUrlResponse?,
        currentProgress: Int
    ) {
        archiveProgram?.isNowPlayingTime = currentProgress
        streaming = false
        data?.program_archive_url?.url_android?.let { url ->
            setupChannelInfo()
            progressUpdate(false)
            playerManager?.setTvStreamUrlAndStartPlayback(
                arrayListOf(
                    StreamUrl(
                        url, "", MimeTypes.APPLICATION_M3U8
                    )
                )
            )
        }
    }

    /**
     * false only stops the timer. true redraws the bar through setupChannelInfo, then starts a new
     * Timer with a 200 ms tick; archive mode also gets a one-second ProgressUpdateTask on the same
     * timer.
     */
    private fun progressUpdate(start: Boolean) {
        if (!start) {
            programTimeProgress?.cancel()
            programTimeProgress?.purge()
        }
        if (start) {
            setupChannelInfo()
            programTimeProgress?.cancel()
            programTimeProgress = Timer()
            programTimeProgress?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // move the bar along and switch to the next program once the current one is over
                        if (streaming) {
                            archiveProgram?.begin_time?.let { begin ->
                                program_progress.progress = (System.currentTimeMillis() / 1000 - begin).toInt()
                            }
                        }
                        // In live mode progress is seconds since begin_time: begin 1000 and now
                        // 1600 give 600. Reaching max cancels this task (TimerTask.cancel, not the
                        // Timer) before the program is switched.
                        if (program_progress.progress >= program_progress.max) {
                            cancel()
                            if (streaming) changeLiveProgram() else changeArchiveProgram()
                        } else {
                            // With progress 600 and max 3600 the labels read "00.10.00" and
                            // "-00.50.00".
                            program_begin.text = getTime(program_progress.progress)
                            program_end.text = "-" + getTime(program_progress.max - program_progress.progress)
                        }
                    }
                }
            }, 200, 200)
            // An archive has no clock to follow: ProgressUpdateTask moves its bar a second a second.
            if (!streaming) programTimeProgress?.schedule(ProgressUpdateTask(this), 1000, 1000)
        }
    }

    /**
     * Moves live mode to the adapter item after getLiveProgramPosition, makes it both
     * currentProgram and archiveProgram, copies its times into the live fields and restarts the
     * timer. When the live program is the adapter's last item, data[position + 1] throws, the
     * catch logs it and nothing changes.
     */
    internal fun changeLiveProgram() {
        try {
            //change program if it change
            if ((programsAdapter?.getLiveProgramPosition() ?: 0) < (programsAdapter?.itemCount ?: 0)) {
                val it = programsAdapter?.data?.withIndex()
                    ?.firstOrNull { it.index == (programsAdapter?.getLiveProgramPosition() ?: 0) + 1 }?.value
                programsAdapter?.let { adp -> adp.setCurrentLiveProgram(adp.data[(programsAdapter?.getLiveProgramPosition() ?: 0) + 1]) }
                this.currentProgram = it
                this.archiveProgram = it
                it?.program_begin_time = it?.begin_time
                this.currentProgram?.program_end_time = it?.end_time
                progressUpdate(true)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays the next program of the list copy. After the last one it loads the next day with
     * choseFirst true, so onProgramsLoaded starts that day's first program.
     */
    internal fun changeArchiveProgram() {
        //change program if it change
        if (this.currentArchivePosition < currentPlayedProgramsList.size - 1) {
            // Example: position 3 in a list of 10 plays list[4]. onProgramSelected sets the
            // position back to 3, and the pre-increment below makes it 4, so the adapter selects
            // item 4 as well.
            val indx = this.currentArchivePosition
            this.currentArchivePosition = indx+1
            val it = currentPlayedProgramsList[indx+1]
            this.currentArchivePosition = indx+2
            val name = currentPlayedProgramsList[indx+1].program_name
            onProgramSelected(indx, it, name!!)
            programsAdapter?.let { adp ->
                val item =  adp.data[++this.currentArchivePosition]
                adp.changeSelectedProgram(item)
            }

        } else {
            // begin_time is in seconds; multiplying by 1000 gives the millisecond timestamp that
            // getNextDate adds a day to.
            val nextDate = getNextDate(archiveProgram?.begin_time!! * 1000)
            today.text = nextDate.dayLabel
            dateText.text = nextDate.date
            pickDate.gone()
            programsAdapter?.clearData()
            recyclerArchive.gone()
            archiveProgress.show()
            presenter.loadPrograms(currentChannelId, nextDate.date, true)
        }
    }

    /**
     * Archive mode: max is the program's length in seconds and progress is isNowPlayingTime. Live
     * mode: max is program_end_time minus program_begin_time and progress is seconds since
     * program_begin_time, with missing times read as 0.
     */
    private fun setupChannelInfo() {
        if (!streaming) {
            archiveProgram?.let { archiveProg ->
                if (archiveProg.begin_time != null && archiveProg.end_time != null) {
                    // Example: begin 1000, end 4600 and offset 600 give "00.10.00" and
                    // "-00.50.00".
                    program_begin.text = getTime(archiveProg.isNowPlayingTime)
                    program_end.text =
                        "-" + (getTime(((archiveProg.end_time!! - archiveProg.begin_time!!)).toInt() - archiveProg.isNowPlayingTime))
                }
                program_progress?.max =
                    ((archiveProg.end_time!! - archiveProg.begin_time!!).toInt())
                program_progress?.progress = archiveProgram?.isNowPlayingTime ?: 0

            }

        } else {
            currentProgram?.let { currProgram ->
                val currenttime = System.currentTimeMillis() / 1000
                program_progress?.max =
                    ((currProgram.program_end_time ?: 0) - (currProgram.program_begin_time ?: 0)).toInt()
                program_progress?.progress =
                    (currenttime - (currProgram.program_begin_time ?: 0)).toInt()
                program_begin.text = getTime(program_progress.progress)
                program_end.text = "-" + getTime(program_progress.max - program_progress.progress)
            }
        }

    }

    //endregion

    //region errors
    override fun doOnError(message: String) {
        // Shows only the dialog; showError is the path that also gives back the favourite buttons.
        showErrorDialog(this, message)

    }

    override fun showError(message: String) {
        super.showError(message)
        // A failed favourite request gives back the favourite buttons and channel switching.
        favoriteAdding = false
        favoriteProgress.gone()
        ifFavorite.show()
    }

    /**
     * A message naming BehindLiveWindowException replays the channel's live URL with the spinner
     * shown. Any other error hides the spinner and shows the text on screen.
     */
    override fun onError(desc: String) {
        Timber.d("onError $desc")
        if (desc.contains("BehindLiveWindowException")) {
            progressView.show()
            playerManager?.setTvStreamUrlAndStartPlayback(
                arrayListOf(
                    StreamUrl(
                        selectedChannel?.current_program?.url!!, "", MimeTypes.APPLICATION_M3U8
                    )
                )
            )
        } else {
            progressView.gone()
            errorText.show()
            errorText.text = desc
        }
    }

    /**
     * Buffering stops the timer so the bar does not move ahead of a stalled stream.
     */
    override fun onBuffering() {
        Timber.d("onBuffering")
        progressUpdate(false)
        progressView.show()
        errorText.gone()
    }

    /**
     * The timer runs only while the player is ready and playing, with play true.
     */
    override fun onReady(play: Boolean) {
        Timber.d("onReady play is $play")
        progressUpdate(play)
        progressView.gone()
        errorText.gone()
    }

    override fun onEnd() {
        progressUpdate(false)
        Timber.d("onEnd")
    }

    override fun onIdle() {
        progressUpdate(false)
        Timber.d("onIdle")
    }

    override fun onScreenStateChange() {
        Timber.d("onScreenStateChange")
        changeOrientation()
    }

    /**
     * After a switch between the local and cast player, live mode reloads the channel. Archive
     * mode requests the URL at begin_time + isNowPlayingTime, so the new player resumes at the
     * stored offset.
     */
    override fun onPlayerChanged(isChromeCast: Boolean, pos: Long) {
        Timber.d("onPlayerChanged")
        if (streaming) {
            selectedChannel?.let { presenter.loadView(it.id!!) }
        } else {
            archiveProgram?.let { program ->
                presenter.getProgramUrl(
                    program.cid,
                    program.pid,
                    program.begin_time!! + program.isNowPlayingTime,
                    program.isNowPlayingTime
                )
            }
        }
    }

    //channels view
    private fun initChannelsView() {
        // Channel taps go through ChannelSelectHandler, which is given this activity and ends in
        // onChannelSelected.
        channelsScreenAdapter = ChannelsScreenAdapter()
        channelsScreenAdapter!!.setOnItemClick(ChannelSelectHandler(channelsScreenAdapter!!, this))
        // Same guard and toggle as the header favourite button, so a request from either place
        // blocks the other.
        channelsScreenAdapter!!.setOnFavoriteListener {
            if (!favoriteAdding) {
                favoriteAdding = true
                it.id?.let { id ->
                    if (id == currentChannelId) {
                        favoriteProgress.show()
                        ifFavorite.gone()
                    }
                }
                if (it.is_favorite == 1)
                    presenter.removeFromFavorites(it)
                else
                    presenter.addToFavorites(it)
            }
        }
        channelsManager =
            LinearLayoutManager(App.context)
        channelsRecycler.adapter = channelsScreenAdapter
        channelsRecycler.layoutManager = channelsManager
        // The list arrives later in viewChannels.
        presenter.loadChannels()
    }

    /**
     * Success answer for addToFavorites: unlocks both buttons and updates the adapter; the header
     * icon changes only when the channel is the one playing.
     */
    override fun favoriteAdded(channel: IpTvChannel) {
        favoriteAdding = false
        favoriteProgress.gone()
        ifFavorite.show()
        channelsScreenAdapter?.addToFavorite(channel)
        channel.id?.let { id ->
            if (id == currentChannelId) {
                setFavorite(true)
            }
        }
    }

    private fun setFavorite(favorite: Boolean) {
        // The header button toggles by this flag, so it follows the answer.
        selectedChannel?.is_favorite = if (favorite) 1 else 0
        if (favorite)
            ifFavorite.setImageResource(R.drawable.ic_fav)
        else
            ifFavorite.setImageResource(R.drawable.ic_fav_no_select)

    }

    /**
     * Success answer for removeFromFavorites, mirroring favoriteAdded with the icon set to not
     * favourite.
     */
    override fun removeFromFavorites(channel: IpTvChannel) {
        favoriteAdding = false
        favoriteProgress.gone()
        ifFavorite.show()
        channelsScreenAdapter?.removeFromFavorite(channel)
        channel.id?.let { id ->
            if (id == currentChannelId) {
                setFavorite(false)
            }
        }
    }

    /**
     * Marks the playing channel as chosen and every other one as not, then scrolls to it 300 px
     * from the top. With no match the list scrolls to position 0.
     */
    override fun viewChannels(channels: ChannelsListData) {
        channelsProgress.gone()
        var selectedPosition = 0
        for (i in 0 until channels.channels.size){
            if (channels.channels[i].id == currentChannelId){
                isFavorite?.isSelected = channels.channels[i].is_favorite == 1
                channels.channels[i].chosen = true
                selectedPosition = i
            }else {
                channels.channels[i].chosen = false
            }
        }
        channelsScreenAdapter?.addChannels(channels.channels)
        channelsManager?.scrollToPositionWithOffset(selectedPosition, 300)
    }

    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {
    }
    //endregion

    override fun onPause() {
        super.onPause()
        // Keeps the archive thumb's offset in isNowPlayingTime before the timer and player are
        // released.
        if (!streaming) {
            archiveProgram?.let { arch ->
                arch.isNowPlayingTime = program_progress.progress
            }
        }
        programTimeProgress?.cancel()
        programTimeProgress?.purge()
        programTimeProgress = null
        playerManager?.free()
        Timber.d("freePlayer")

    }

    //programs view
    private fun initProgramsView() {
        initAdapter()
        initDates()

    }

    /**
     * Today's date in dd.MM.yyyy becomes the chosen date, and the string comparison in
     * buttonChoose depends on that same format.
     */
    private fun initDates() {
        today.text = "Сегодня"
        dateText.text = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(System.currentTimeMillis())
        currentChosenDate = dateText.text.toString()
        buttonPickDate.show()
        // The picker takes the program list's place until a date is chosen or the picker is
        // closed.
        buttonPickDate.setOnClickListener {
            pickDate.show()
            recyclerArchive.gone()
            dateRecycler.requestFocus()
        }
        closeDatePicker.setOnClickListener {
            pickDate.gone()
            recyclerArchive.show()
        }
        // Choosing the date already shown does nothing and the picker stays open. Any other date
        // clears the list and reloads it with choseFirst false, leaving playback as it is.
        buttonChoose.setOnClickListener {
            val datePicked = dateAdapter?.getSelectedItem()
            if (datePicked?.date != currentChosenDate) {
                this.currentChosenDateTimestamp = datePicked?.timestampDate!!
                today.text = datePicked.dayLabel
                dateText.text = datePicked.date
                pickDate.gone()
                programsAdapter?.clearData()
                recyclerArchive.show()
                recyclerArchive.requestFocus()
                presenter.loadPrograms(currentChannelId, datePicked.date, false)
                currentChosenDate = datePicked.date
            }
        }
    }

    private fun initAdapter() {
        programsAdapter = ProgramsAdapter()
        programsAdapter!!.setOnItemClick(ProgramSelectHandler(programsAdapter!!, this))
        recyclerArchive.adapter = programsAdapter

        initDateAdapter()
    }

    /**
     * With choseFirst true (from changeArchiveProgram) the first program is marked as playing and
     * started; with false, the program whose pid matches archiveProgram is marked. In both cases
     * the program matching the channel's current pid is flagged live and the list scrolls to it,
     * or to 0 if none matches. choseFirst with an empty program_archive throws at index 0.
     */
    override fun onProgramsLoaded(programs: ProgramsResponse, choseFirst: Boolean) {
        recyclerArchive.show()
        archiveProgress.gone()
        var selectedProgramPosition = 0

        if(choseFirst) {
            programs.program_archive[0].playingNow = true
            for (i in 0 until programs.program_archive.size){
                if (programs.program_archive[i].pid == programs.channel?.current_program?.pid){
                    programs.program_archive[i].isLiveNow = true
                    this.currenLiveProgram = programs.program_archive[i]
                    selectedProgramPosition = i
                }
            }

        } else {
            for (i in 0 until programs.program_archive.size) {
                if (programs.program_archive[i].pid == archiveProgram?.pid) {
                    programs.program_archive[i].playingNow = true
                }
                if (programs.program_archive[i].pid == programs.channel?.current_program?.pid) {
                    programs.program_archive[i].isLiveNow = true
                    this.currenLiveProgram = programs.program_archive[i]
                    selectedProgramPosition = i
                }
            }
        }

        programsAdapter?.setPrograms(programs.program_archive)
        // Started once the day is in the adapter, which is the list it goes on through.
        if (choseFirst) onProgramSelected(0, programs.program_archive[0], "")
        (recyclerArchive.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(selectedProgramPosition, 300)
    }

    /**
     * The date list is built once, from the day the screen opens.
     */
    private fun initDateAdapter(){
        dateAdapter = DateAdapter()
        dateAdapter!!.initData(getDates())
        dateRecycler?.adapter = dateAdapter
        dateRecycler?.layoutManager = LinearLayoutManager(App.context)
    }

    /**
     * position is how many days before today the following day is, as getDates counts them. It
     * stays -1 (a weekday label) when that day is not in the list.
     */
    private fun getNextDate(currentChosenDateTimestamp: Long): DateItem {
        val dates = getDates()
        var position = -1
        for (i in 0 until dates.size) {
            if (dates[i].date == SimpleDateFormat(
                    "dd.MM.yyyy",
                    Locale.getDefault()
                ).format(currentChosenDateTimestamp + 1000 * 60 * 60 * 24)
            ) {
                position = dates.size - 1 - i
            }
        }
        // Adds 86 400 000 ms, one day, both for the match above and for the returned item.
        return formatDate(position, currentChosenDateTimestamp + 1000 * 60 * 60 * 24)
    }

    /**
     * Builds five days, each inserted at the front, so index 0 is four days ago and index 4 is
     * today, which starts selected. Example: i = 2 gives the day before yesterday at index 2 with
     * a weekday label.
     */
    private fun getDates(): ArrayList<DateItem> {
        val dates = ArrayList<DateItem>()
        for (i in 0..4) {
            dates.add(0, formatDate(i, System.currentTimeMillis() - (i * 24 * 60 * 60 * 1000)))
        }
        dates[4].selected = true
        return dates
    }

    private fun formatDate(i: Int, toDate: Long): DateItem {
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(toDate)
        val weekDay = getWeekDay(toDate)
        val today = getToday(i, toDate)
        return DateItem(date, weekDay, today, timestampDate = toDate)
    }

    /**
     * Offsets 0 and 1 get fixed labels, and any other offset, -1 included, gets the weekday label.
     */
    private fun getToday(i: Int, toDate: Long): String {
        return when {
            i == 0 -> "Сегодня"
            i == 1 -> "Вчера"
            else -> getWeekDay(toDate)
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), each mapped to a short weekday
     * label.
     */
    private fun getWeekDay(timestamp: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            1 -> "Вс"
            2 -> "Пн"
            3 -> "Вт"
            4 -> "Ср"
            5 -> "Чт"
            6 -> "Пт"
            7 -> "Сб"
            else -> ""
        }
    }

    /**
     * Formats seconds as hh.mm.ss with each part padded to two digits, so 3725 gives "01.02.05";
     * hours of 100 or more print in full.
     */
    internal fun getTime(progress: Int): String {
        var time = ""
        val hours = progress / 3600
        time += "" + (if (hours.toString().length == 1) "0$hours." else "$hours.")
        val min = (progress % 3600) / 60
        time += if (min.toString()
                .length == 1
        ) "0$min." else ("" + min + ".")
        val second = progress % 60
        time += if (second.toString()
                .length == 1
        ) "0$second" else ("" + second)
        return time
    }

    /**
     * changeScreenState runs first in either orientation; after it, landscape hides the tabs and
     * pager and portrait shows them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changeScreenState()
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabLayout.gone()
            pager.gone()
        } else {
            tabLayout.show()
            pager.show()
        }
    }

}
