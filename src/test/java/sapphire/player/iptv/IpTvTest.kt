/*
 * Exercises the IPTV screens against the backend started by StubServer. It covers the channel list
 * opened from the title page, with its category tabs and paging, and the tabs after a refused
 * favourites request. On the player it covers live and archive playback, seeking, moving on to the
 * next program and the next day, the favourite button and the channel order. Each player test logs
 * in, opens IpTvPlayerActivity for a channel through the Activities rule and waits on the player's
 * current media URI and the program seek bar. The extension helpers read those values, pick a date
 * and a program, and press the bar with synthetic touches. One test checks ProgramsAdapter's
 * live-row handling on its own, without a screen.
 */
package sapphire.player.iptv

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.iptv.Program
import sapphire.player.network.services.TvFavoritesRequest
import sapphire.player.screens.iptvservice.channel.IpTvPlayerActivity
import sapphire.player.screens.iptvservice.channel.archives.DateAdapter
import sapphire.player.screens.iptvservice.channel.archives.ProgramsAdapter
import sapphire.player.screens.iptvservice.main.IpTvServiceActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.ui.Activities
import sapphire.player.ui.clickAt
import sapphire.player.ui.nextStarted
import sapphire.player.ui.texts
import sapphire.player.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class IpTvTest {
    /**
     * Before each test, StubServer.start points the app at the backend and clears the prefs.
     */
    @Before
    fun setUp() = StubServer.start()

    @get:Rule
    val activities = Activities()

    /** The titles of the channel rows, in list order. */
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map {
        // A row only has a view holder once it is laid out, so each position is scrolled to and
        // its holder awaited before its title is read.
        scrollToPosition(it)
        waitUntil("row $it") { findViewHolderForAdapterPosition(it) != null }
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.channelTitle).text.toString()
    }

    /** Presses the bar, lets the ticks already queued run, then drags to [at] of its length and lets go. */
    private fun tapBar(bar: SeekBar, at: Float) {
        // Touches at half the bar's height. x is placed within the track between the paddings; for
        // example, width 200 with paddings of 10 and f = 0.5 gives x = 10 + 180 × 0.5 = 100.
        val y = bar.height / 2f
        fun touch(action: Int, f: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // The 300 ms sleep gives ticks posted from other threads time to reach the main looper
        // before it is idled.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Move and up use the same point, so the release lands at the target fraction.
        touch(MotionEvent.ACTION_MOVE, at)
        touch(MotionEvent.ACTION_UP, at)
    }

    @Test
    fun tvListFromTitlePage() {
        StubServer.login("998911200001")
        prefs.isFirstLaunch = false
        val dashboard = activities.open(DashboardActivity::class.java)
        waitUntil("services row") { dashboard.findViewById<RecyclerView>(R.id.servicesRecycler)?.adapter != null }
        // The second service opens the IPTV screen, which is built from the next started intent.
        dashboard.findViewById<RecyclerView>(R.id.servicesRecycler).clickAt(1)
        val tv = activities.open(IpTvServiceActivity::class.java, nextStarted())
        val channels = tv.findViewById<RecyclerView>(R.id.channels)
        // The first page; its last row shows at once, so the second may follow before this sees 3.
        waitUntil("channels") { (channels.adapter?.itemCount ?: 0) >= 3 }
        val tabs = tv.findViewById<RecyclerView>(R.id.tabs)
        // The category tab names in order, with favourites last.
        assertEquals(listOf("Все каналы", "Новости", "Детям", "Избранное"), texts(tabs, R.id.categoryName))
        waitUntil("banner") { tv.findViewById<ImageView>(R.id.backdrop).drawable != null }
        // Scrolling to the end of each page brings the next one, to the last.
        waitUntil("all pages") { channels.scrollToPosition(channels.adapter!!.itemCount - 1); channels.adapter!!.itemCount == 8 }

        // Tab 2 is the kids category with 3 channels; its first channel opens the player with
        // channel id 103.
        tabs.clickAt(2)
        waitUntil("kids channels") { channels.adapter?.itemCount == 3 }
        channels.clickAt(0)
        val intent = nextStarted()
        assertEquals(IpTvPlayerActivity::class.java.name, intent.component?.className)
        assertEquals(103L, intent.getLongExtra("channel", 0))
    }

    @Test
    fun failedCategoryKeepsTheTabsWorking() {
        StubServer.login("998911200006")
        val tv = activities.open(IpTvServiceActivity::class.java)
        val channels = tv.findViewById<RecyclerView>(R.id.channels)
        val tabs = tv.findViewById<RecyclerView>(R.id.tabs)
        // With no adapter yet, ?: 1 makes the scroll target position 0.
        waitUntil("all pages") { channels.scrollToPosition((channels.adapter?.itemCount ?: 1) - 1); channels.adapter?.itemCount == 8 }
        // Logged out meanwhile, so the favourites are refused: the channels shown keep their tab.
        prefs.token = null
        tabs.clickAt(3)
        // Progress going GONE marks the end of the refused request; the first tab must still be
        // selected.
        waitUntil("refused") { tv.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(tabs.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.root).isSelected)
        tabs.clickAt(2)
        waitUntil("kids channels") { channels.adapter?.itemCount == 3 }
        // A reply without categories is taken without a crash.
        tv.viewTabs(ArrayList())
    }

    /**
     * createIntent builds the player intent for the given channel id.
     */
    private fun openPlayer(channel: Long): IpTvPlayerActivity = activities.open(IpTvPlayerActivity::class.java, IpTvPlayerActivity.createIntent(RuntimeEnvironment.getApplication(), channel))

    /**
     * Gives an empty string while there is no player or media item, so endsWith checks simply fail
     * until playback is set up.
     */
    private fun IpTvPlayerActivity.uri() =
        findViewById<PlayerView>(R.id.simple_player).player?.currentMediaItem?.playbackProperties?.uri?.toString() ?: ""

    private fun IpTvPlayerActivity.programs() = findViewById<RecyclerView>(R.id.recyclerArchive).adapter as ProgramsAdapter

    private fun IpTvPlayerActivity.bar() = findViewById<SeekBar>(R.id.program_progress)

    /** Shows the programs tab and loads the programs of the date at [index] of the date list (4 is today). */
    private fun IpTvPlayerActivity.chooseDate(index: Int, label: String) {
        // Tab 1 shows the programs. The clicked date takes effect only after the choose button is
        // pressed.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        findViewById<View>(R.id.buttonPickDate).performClick()
        findViewById<RecyclerView>(R.id.dateRecycler).clickAt(index)
        findViewById<View>(R.id.buttonChoose).performClick()
        // Waits for both the day label and a non-empty list, since the test needs both before
        // going on.
        waitUntil("programs of $label") { findViewById<TextView>(R.id.today).text == label && programs().itemCount > 0 }
    }

    /** Plays the program at [index] of the list from its archive. */
    private fun IpTvPlayerActivity.playProgram(index: Int): Program {
        findViewById<RecyclerView>(R.id.recyclerArchive).clickAt(index)
        val program = programs().data[index]
        // Waits until the player plays the program's android URL and the bar spans its length, end
        // minus begin; for example, begin 1000 and end 6400 give a max of 5400.
        waitUntil("archive of ${program.program_name}") { uri() == program.url_android && bar().max.toLong() == program.end_time!! - program.begin_time!! }
        return program
    }

    /**
     * The resource id the favourite icon was created from tells its two states apart.
     */
    private fun favouriteIcon(a: IpTvPlayerActivity) = shadowOf(a.findViewById<ImageView>(R.id.ifFavorite).drawable).createdFromResId

    @Test
    fun playerPlaysLiveAndArchive() {
        StubServer.login("998911200002")
        val a = openPlayer(101)
        // A live stream URL ends in /media/live/<channel>.m3u8.
        waitUntil("live stream") { a.uri().endsWith("/media/live/101.m3u8") }
        val player = a.findViewById<PlayerView>(R.id.simple_player).player!!
        waitUntil("playing " + player.playbackState + " " + player.playerError) { player.isPlaying }
        // The live program's bar has a max of 90 × 60 = 5400 and must already have moved past 0.
        waitUntil("live program bar") { a.bar().max == 90 * 60 && a.bar().progress > 0 }

        // The channel list marks the channel playing; another channel switches the stream and its programs.
        val channels = a.findViewById<RecyclerView>(R.id.channelsRecycler)
        waitUntil("channels") { channels.adapter?.itemCount == 3 }
        // Without favourites, the channels keep this order and the playing channel 101 is
        // selected.
        assertEquals(listOf("Первый онлайн", "Мир новостей", "Мультимир"), channels.titles())
        assertTrue(channels.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.card).isSelected)
        channels.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.card).performClick()
        waitUntil("channel 102") { a.uri().endsWith("/media/live/102.m3u8") && a.programs().data.firstOrNull()?.cid == 102L }
        assertTrue(channels.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.card).isSelected)

        // Yesterday's programs; a past one plays from its archive, and seeking in it asks tv/seek.
        a.chooseDate(3, "Вчера")
        // The day before today has 24 programs.
        assertEquals(24, a.programs().itemCount)
        val program = a.playProgram(2)
        tapBar(a.bar(), 0.5f)
        waitUntil("seek") { a.uri() != program.url_android }
        // After seeking, the URI is the archive path at begin_time plus the bar's progress; for
        // example, begin 1000 and progress 2700 give /media/archive/102/3700.m3u8.
        assertTrue(a.uri().endsWith("/media/archive/102/${program.begin_time!! + a.bar().progress}.m3u8"))
        // The progress must land within max/20, that is 5% of the bar, of its middle.
        assertEquals(a.bar().max / 2.0, a.bar().progress.toDouble(), a.bar().max / 20.0)

        // The favourite button adds the channel, then removes it, and shows each state.
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        // The favourite button lives on the first tab and starts unselected.
        assertEquals(R.drawable.ic_fav_no_select, favouriteIcon(a))
        a.findViewById<View>(R.id.ifFavorite).performClick()
        waitUntil("added") { favouriteIcon(a) == R.drawable.ic_fav }
        // Once added, channel 102 moves to the top of the list and its row shows the star.
        assertEquals("Мир новостей", channels.titles().first())
        // star reads the first row each time, so after removal it checks the same position again.
        val star = { channels.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.isFavorite).visibility }
        assertEquals(View.VISIBLE, star())
        a.findViewById<View>(R.id.ifFavorite).performClick()
        waitUntil("removed") { favouriteIcon(a) == R.drawable.ic_fav_no_select }
        assertEquals(View.GONE, star())
    }

    @Test
    fun seekPastNowGoesBackToLive() {
        StubServer.login("998911200003")
        val a = openPlayer(103)
        // Waits until some program is marked live, then plays it from the archive.
        waitUntil("programs") { a.programs().data.any { it.isLiveNow } }
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        a.playProgram(a.programs().data.indexOfFirst { it.isLiveNow })
        // Seeking to the end of the live program goes back to the live stream.
        tapBar(a.bar(), 1f)
        waitUntil("live again") { a.uri().endsWith("/media/live/103.m3u8") }
    }

    @Test
    fun archiveMovesOnWhenItsProgramEnds() {
        StubServer.login("998911200004")
        val a = openPlayer(102)
        waitUntil("programs") { a.programs().itemCount > 0 }
        // Takes the label of date index 2 from the DateAdapter's own data, so the day's name is
        // not hard-coded.
        a.chooseDate(2, (a.findViewById<RecyclerView>(R.id.dateRecycler).adapter as DateAdapter).data[2].dayLabel)
        val list = a.programs().data
        a.playProgram(2)
        // The bar follows the archive's playback.
        waitUntil("archive bar moves") { a.bar().progress >= 1 && a.findViewById<TextView>(R.id.program_begin).text == "00.00.0${a.bar().progress}" }
        // Seeking to the end makes program 3 the one playing and plays its URL.
        tapBar(a.bar(), 1f)
        waitUntil("next program") { list[3].playingNow && !list[2].playingNow }
        assertEquals(list[3].url_android, a.uri())

        // Past the day's last program the next day loads, labelled as such, from its first program.
        a.playProgram(list.size - 1)
        tapBar(a.bar(), 1f)
        waitUntil("yesterday's first program") { a.findViewById<TextView>(R.id.today).text == "Вчера" && a.programs().itemCount > 0 }
        assertEquals(a.programs().data[0].url_android, a.uri())
        // That day goes on with its second program.
        val (first, second) = a.programs().data
        tapBar(a.bar(), 1f)
        waitUntil("yesterday's second program") { second.playingNow && !first.playingNow }
        assertEquals(second.url_android, a.uri())
    }

    @Test
    fun nextLiveProgramIsTheOnlyLiveRow() {
        // A program picked from the archive plays while the one at 1 is live; then the live one moves on.
        val rows = (0L..2L).map { Program().apply { begin_time = it } }
        rows[0].playingNow = true
        rows[1].isLiveNow = true
        val adapter = ProgramsAdapter().apply { setPrograms(ArrayList(rows)) }
        // Marking rows[2] live must clear isLiveNow on rows[1], leaving a single live row at
        // position 2.
        adapter.setCurrentLiveProgram(rows[2])
        assertEquals(listOf(false, false, true), rows.map { it.isLiveNow })
        assertEquals(2, adapter.getLiveProgramPosition())
    }

    @Test
    fun failedFavouriteKeepsChannelsSwitching() {
        StubServer.login("998911200007")
        val a = openPlayer(101)
        val channels = a.findViewById<RecyclerView>(R.id.channelsRecycler)
        waitUntil("channels") { channels.adapter?.itemCount == 3 }
        // Logged out meanwhile, so the favourite is refused: its button and the channel list work on.
        prefs.token = null
        a.findViewById<View>(R.id.ifFavorite).performClick()
        // The button must be visible again after the refused request.
        waitUntil("refused") { a.findViewById<View>(R.id.ifFavorite).visibility == View.VISIBLE }
        channels.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.card).performClick()
        waitUntil("channel 102") { a.uri().endsWith("/media/live/102.m3u8") }
    }

    @Test
    fun channelListPutsFavouritesFirst() {
        StubServer.login("998911200005")
        // Adds channel 103 as a favourite for this user before opening the player, so it is listed
        // first and the playing channel 101 is selected in row 1.
        App.networkComponent.networkService().addTvFavorites(BaseRequestData(TvFavoritesRequest(103))).blockingFirst()
        val a = openPlayer(101)
        val channels = a.findViewById<RecyclerView>(R.id.channelsRecycler)
        waitUntil("channels") { channels.adapter?.itemCount == 3 }
        assertEquals(listOf("Мультимир", "Первый онлайн", "Мир новостей"), channels.titles())
        assertTrue(channels.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.isFavorite).isShown)
        assertTrue(channels.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.card).isSelected)
    }
}
