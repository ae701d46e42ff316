/*
 * Robolectric tests for the movie page, its comments screen, the watch screen and its cast menu,
 * all run against StubServer. It also defines the waitUntil polling helper used here and by the
 * dashboard tests. launch() builds whichever activity an intent names, since Robolectric only
 * records started activities, and page() launches the movie page for an id and waits for it to
 * fill. Server state is set up and checked through the network service directly: some calls
 * through blockingFirst, suspend ones inside runBlocking.
 */
package sapphire.player.screens.movie

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.CastMediaControlIntent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.cast.CastHelperImpl
import sapphire.player.cast.PlayerMediaRouteActionProvider
import sapphire.player.generals.App
import sapphire.player.model.movie.AddCommentRequest
import sapphire.player.model.movie.Id
import sapphire.player.model.movie.MovieProgressRequest
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.player.PlayerManager
import sapphire.player.screens.iptvservice.channel.IpTvPlayerActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.movie.comments.CommentsActivity
import sapphire.player.screens.movie.comments.CommentsAdapter
import sapphire.player.screens.watch.ActivityWatch
import sapphire.player.ui.texts

/**
 * Runs the main looper until cond holds, polling for the background network calls (~15 s at most).
 * Unlike ui.waitUntil it leaves the looper's clock alone, so timers run only as real time passes.
 */
internal fun waitUntil(cond: () -> Boolean) {
    // The deadline uses the wall clock, because network answers arrive on background threads in
    // real time.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Idling first runs posted main-thread work, such as delivered network results, so cond
        // sees their effect.
        ShadowLooper.idleMainLooper()
        if (cond()) return
        // The deadline is checked only after cond, so a condition met at the last moment still
        // passes.
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out")
        // Sleeping gives background threads time to finish between polls.
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class MoviePageTest {
    /**
     * The service is fetched from App.networkComponent on each access, not stored once.
     */
    private val service get() = App.networkComponent.networkService()

    @Before
    fun setUp() = StubServer.start()

    private fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun page(id: Long): MoviePreviewActivity {
        val page = launch<MoviePreviewActivity>(Intent(RuntimeEnvironment.getApplication(), MoviePreviewActivity::class.java).putExtra("movie_link", id))
        // Both checks are needed: the progress overlay is gone, and the details have filled the
        // name.
        waitUntil { page.findViewById<View>(R.id.progressWindow).visibility != View.VISIBLE && page.findViewById<TextView>(R.id.movieName).text.isNotEmpty() }
        return page
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * This reads the flag from the server's movie details, not from the heart on screen.
     */
    private fun isFavourite(id: Long) = service.getMovieDetails(BaseRequestData(Id(id))).blockingFirst().data.movie_detail!!.is_favorite

    @Test
    fun moviePageFromDashboardShowsDetailsAndActs() {
        StubServer.login("998905550201")
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val title = { dashboard.findViewById<ViewGroup>(R.id.mainLinear) }
        // The safe call covers the moment before mainLinear exists.
        waitUntil { title()?.let { texts(it).contains("Тихая гавань") } == true }
        val block = (0 until title().childCount).map { title().getChildAt(it) }.first { texts(it).contains("Новинки") }
        val row = block.findViewById<RecyclerView>(R.id.shortRecycler)
        (0 until row.childCount).map { row.getChildAt(it) }.first { texts(it).contains("Тихая гавань") }.performClick()
        // The page is launched from the intent the dashboard recorded, so the extras the dashboard
        // put are the ones under test.
        val page = launch<MoviePreviewActivity>(shadowOf(dashboard).nextStartedActivity)
        waitUntil { page.findViewById<TextView>(R.id.movieName).text.isNotEmpty() }

        val shown = texts(page.window.decorView)
        listOf("Тихая гавань", "Quiet Harbour", "16+", "Драма, 2021", "Кинопоиск 7.4", "IMDb 7.1", "Смотритель маяка встречает незнакомку.",
            "Русский, English", "Русский", "Трейлер", "Анна Ветрова", "Режиссёр", "Летний сад", "Борис", "Отличный фильм")
            .forEach { assertTrue(it, shown.contains(it)) }
        assertEquals(1, page.findViewById<ViewGroup>(R.id.servicesList).childCount)
        page.click(R.id.buttonMoreDescription)
        // Expanding the description lifts its line limit to Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, page.findViewById<TextView>(R.id.description).maxLines)

        // A failed request leaves the heart working: the next tap adds the movie.
        StubServer.failAfter("movie/addtofavorites")
        page.click(R.id.favoriteIndicator)
        waitUntil { page.findViewById<View>(R.id.favoriteIndicator).isShown }
        // Trace: the first tap's request fails and leaves 0, the second adds (1), and the third
        // removes (0). Each tap is waited on before the server is asked.
        assertEquals(0, isFavourite(1))
        page.click(R.id.favoriteIndicator)
        waitUntil { page.findViewById<View>(R.id.favoriteIndicator).isShown }
        assertEquals(1, isFavourite(1))
        page.click(R.id.favoriteIndicator)
        waitUntil { page.findViewById<View>(R.id.favoriteIndicator).isShown }
        assertEquals(0, isFavourite(1))

        page.findViewById<ViewGroup>(R.id.trailersList).getChildAt(0).performClick()
        // The trailer opens with its media link in movie_link.
        assertTrue(shadowOf(page).nextStartedActivity.getStringExtra("movie_link")!!.endsWith("/media/trailers/101.mp4"))
        page.findViewById<View>(R.id.similarItemRoot).performClick()
        assertEquals(4L, shadowOf(page).nextStartedActivity.getLongExtra("movie_link", 0))
        // Two comments, all shown here: no "all comments".
        assertFalse(page.findViewById<View>(R.id.showAllComments).isShown)
    }

    @Test
    fun pageShowsFourCommentsWithExpandAndAllCommentsPagesIncludingOneWrittenThere() {
        StubServer.login("998905550203")
        // Eight repeats make a text long enough to need the "more" toggle.
        val long = "Очень длинный отзыв. ".repeat(8).trim()
        (1..5).forEach { service.addComment(BaseRequestData(AddCommentRequest(null, 6, if (it == 5) long else "Отзыв $it"))).blockingFirst() }
        val page = page(6)
        val reviews = page.findViewById<ViewGroup>(R.id.reviewsList)
        // The page shows only four of the five comments.
        assertEquals(4, reviews.childCount)
        val first = reviews.getChildAt(0)
        // The author has no picture: the row still shows where it goes.
        assertNotNull(first.findViewById<View>(R.id.image).background)
        // A short comment gets no "more" toggle.
        assertFalse(reviews.getChildAt(1).findViewById<View>(R.id.more).isShown)
        first.findViewById<View>(R.id.more).performClick()
        assertEquals(Int.MAX_VALUE, first.findViewById<TextView>(R.id.reviewText).maxLines)
        first.findViewById<View>(R.id.more).performClick()
        // Tapping "more" again folds the text back to three lines.
        assertEquals(3, first.findViewById<TextView>(R.id.reviewText).maxLines)

        page.click(R.id.writeComment)
        page.findViewById<EditText>(R.id.editTextForComment).setText("Смешно до слёз")
        page.click(R.id.commentAdd)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Комментарий добавлен!" }
        assertTrue(page.findViewById<View>(R.id.writeComment).isShown)

        // With six comments now on the movie, more exist than the four shown, so the link appears.
        assertTrue(page.findViewById<View>(R.id.showAllComments).isShown)
        page.click(R.id.showAllComments)
        // Page 2 fails the first time: the next scroll to the end (of a list cut short, so that it
        // scrolls) asks it again.
        StubServer.failAfter("movie/comments", 1)
        val comments = launch<CommentsActivity>(shadowOf(page).nextStartedActivity)
        val list = comments.findViewById<RecyclerView>(R.id.commentsRecycler)
        // Only the first page has to be there before the scroll that asks for page 2.
        waitUntil { list.adapter!!.itemCount >= 3 }
        list.scrollToPosition(2)
        // The failed page-2 request shows up as a dialog.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Shrinking the list to 150 px makes its content taller than the list, so scrollBy can
        // reach the end and ask for page 2 again.
        list.layout(list.left, list.top, list.right, list.top + 150)
        list.scrollBy(0, 10_000)
        waitUntil { list.adapter!!.itemCount == 6 }
        // The list is newest first: the comment written on the page, then the long one, then the
        // rest in reverse order of adding.
        assertEquals(listOf("Смешно до слёз", long, "Отзыв 4", "Отзыв 3", "Отзыв 2", "Отзыв 1"), (list.adapter as CommentsAdapter).data.map { it.text })
    }

    @Test
    fun languageRowsHideByTheirOwnListsAndOnlineTvOpensTheTvPlayer() {
        val comedy = page(2)
        // Movie 2 has audio languages but no subtitles, so only the subtitles row hides.
        assertTrue(comedy.findViewById<View>(R.id.langs).isShown)
        assertFalse(comedy.findViewById<View>(R.id.subtitles).isShown)
        val tv = page(101)
        // Item 101 has neither list, so the whole language block is hidden.
        assertFalse(tv.findViewById<View>(R.id.langAndSubtitles).isShown)
        tv.click(R.id.watchMovie)
        val intent = shadowOf(tv).nextStartedActivity
        assertEquals(IpTvPlayerActivity::class.java.name, intent.component!!.className)
        // Watching it opens the TV player with its id as the channel, not the movie player.
        assertEquals(101L, intent.getLongExtra("channel", 0))
    }

    @Test
    fun episodeWatchedFromSavedProgressReportsUntilClosed() {
        StubServer.login("998905550204")
        // Saved progress for episode 502 makes the page start on that episode and pass a progress
        // of 75 on.
        runBlocking { service.sendMovieProgress(BaseRequestData(MovieProgressRequest(502, 3, 4))) }
        val page = page(5)
        assertTrue(texts(page.findViewById(R.id.serialView)).containsAll(listOf("2 сезона", "1 сезон", "2 сезон", "Пролог", "Затмение")))
        assertEquals("Смотреть Пролог", page.findViewById<TextView>(R.id.watchMovie).text)
        val seasons = page.findViewById<RecyclerView>(R.id.seasonsTabs)
        // Switching to the second season names its first episode on the watch button.
        seasons.getChildAt(1).performClick()
        assertEquals("Смотреть Рассвет", page.findViewById<TextView>(R.id.watchMovie).text)
        seasons.getChildAt(0).performClick()
        // Idling lets the episode list rebind to season one before child 1 is tapped.
        ShadowLooper.idleMainLooper()
        page.findViewById<RecyclerView>(R.id.seasonsReycler).getChildAt(1).performClick()
        assertEquals("Смотреть Затмение", page.findViewById<TextView>(R.id.watchMovie).text)
        page.click(R.id.watchMovie)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(75, intent.getIntExtra("movie_progress", 0))

        // Only create() runs at first, so the length is read before the player has loaded
        // anything.
        val controller = Robolectric.buildActivity(ActivityWatch::class.java, intent).create()
        val watch = controller.get()
        // Before the player knows the length, 0 is reported, not ExoPlayer's "unset" turned into seconds.
        assertEquals(0, watch.movieLengthInSeconds)
        controller.start().postCreate(null).resume().visible()
        val player = watch.findViewById<PlayerView>(R.id.movie_simple_player).player!!
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/media/episodes/502.mp4"))
        // The player is ready and positioned near the saved point, between 1.5 s and 2 s.
        waitUntil { player.playbackState == Player.STATE_READY && player.currentPosition in 1500L..1999L }
        // The episode's entry is read from the server's history; first throws if it is missing.
        val episode = { runBlocking { service.getHistory() }.data.history.first { it.id == 502L } }
        // The first report comes once the player stands at the saved position, not a 5 s period later.
        val ready = System.currentTimeMillis()
        waitUntil { episode().episode.watched_percent == 50 }
        // Under 3 s from reaching the position shows the first report was not held for a full
        // period.
        assertTrue(System.currentTimeMillis() - ready < 3000)

        // playerManager is private, so it is reached by reflection to call rewind.
        val manager = ActivityWatch::class.java.getDeclaredField("playerManager").apply { isAccessible = true }.get(watch) as PlayerManager
        manager.rewind()
        assertEquals(0L, player.currentPosition)
        // Leaving the screen pauses it: a report already under way lands, then for longer than the period none follows.
        controller.pause().stop()
        assertFalse(player.playWhenReady)
        // This lets a report already in flight land before its time is taken.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val reported = episode().createTime
        // Sixty rounds of 100 ms make about 6 s, longer than the 5 s period, with no new report
        // expected.
        repeat(60) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        assertEquals(reported, episode().createTime)
        // Back on it, playing and reports go on.
        controller.start().resume()
        assertTrue(player.playWhenReady)
        // A changed createTime means reporting resumed after the screen came back.
        waitUntil { episode().createTime != reported }
        controller.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletAChosenEpisodePlaysAtOnceUnderItsOwnId() {
        val page = page(5)
        page.findViewById<RecyclerView>(R.id.seasonsReycler).getChildAt(1).performClick()
        // On a tablet, choosing an episode starts the watch screen at once, and the watch screen
        // is built from that intent.
        val watch = Robolectric.buildActivity(ActivityWatch::class.java, shadowOf(page).nextStartedActivity).create().get()
        assertEquals(502L, watch.episodeId)
    }

    @Test
    fun castMenuComesFromTheCastHelperAndPlaybackStaysLocalWithoutACastContext() {
        val intent = ActivityWatch.createIntent(RuntimeEnvironment.getApplication(), "http://localhost/none.mp4", "Фильм", "movie", 1L, 0)
        val watch = Robolectric.buildActivity(ActivityWatch::class.java, intent).setup().get()
        val toolbar = watch.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar menu stays empty until the cast helper inflates its item.
        assertEquals(0, toolbar.menu.size())
        assertNull(watch.findViewById<PlayerControlView>(R.id.movie_cast_control_view).player)
        // Without a cast context the cast control has no player, and playback uses the local
        // ExoPlayer.
        assertTrue(watch.findViewById<PlayerView>(R.id.movie_simple_player).player is SimpleExoPlayer)
        // A player change goes on with the link on the new player, from the position handed over.
        watch.onPlayerChanged(false, 700)
        // onPlayerChanged(false, 700) moves playback to the local player at 700 ms.
        assertEquals(700L, watch.findViewById<PlayerView>(R.id.movie_simple_player).player!!.currentPosition)

        val helper = CastHelperImpl(watch, object : MediaRouter.Callback() {})
        helper.inflateMenu(toolbar.menu, watch.menuInflater)
        val provider = MenuItemCompat.getActionProvider(toolbar.menu.findItem(R.id.media_route_menu_item)) as PlayerMediaRouteActionProvider
        // The route button's selector is set up for the app's own cast receiver id.
        assertTrue(provider.routeSelector.hasControlCategory(CastMediaControlIntent.categoryForCast(watch.getString(R.string.cast_app_id))))
        helper.startListening()
        // Starting and stopping listening only has to run without throwing.
        helper.stopListening()
    }
}
