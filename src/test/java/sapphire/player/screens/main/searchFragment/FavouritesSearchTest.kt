/*
 * Robolectric tests that drive the dashboard's favourites tab, search tab, a title block's "see
 * all" and the filter screen against StubServer. Each test builds DashboardActivity through
 * dashboard(), clicks bottom-navigation items and polls with waitUntil while background calls
 * land. Views are read through screen(), which returns the view of the fragment currently in
 * mainFrame, so lookups follow tab swaps. The filter tests take the intent the search tab started
 * for a result and build FilterActivity from it. edit() applies a fixed set of changes, and the
 * result is handed back with receiveResult so the search tab searches with it.
 */
package sapphire.player.screens.main.searchFragment

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.generals.App
import sapphire.player.model.movie.Id
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.movie.MovieFavorites
import sapphire.player.model.retrofit.movie.MovieIdRequest
import sapphire.player.model.search.FilterObject
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.main.favoriteFragment.FavoriteViewModel
import sapphire.player.screens.main.favoriteFragment.FavouriteAdapter
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment
import sapphire.player.screens.main.searchFragment.filter.FilterActivity
import sapphire.player.screens.main.searchFragment.filter.FlexAdapter
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.movie.waitUntil
import sapphire.player.ui.pull
import sapphire.player.ui.texts
import sapphire.player.utils.view.seekbar.seekbar2.RangeSeekBar

@RunWith(RobolectricTestRunner::class)
class FavouritesSearchTest {
    /**
     * StubServer is started before each test, and the login and network service calls below go to
     * it.
     */
    @Before
    fun setUp() = StubServer.start()

    /**
     * setup() runs the activity up to resumed, but the fragment in mainFrame may not have its view
     * yet; without the wait, screen() would throw on requireView().
     */
    private fun dashboard(): DashboardActivity {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.mainFrame)?.view != null }
        return activity
    }

    /**
     * This is looked up anew on every call because a bottom-tab click replaces the fragment in
     * mainFrame. It throws if no fragment or view is there.
     */
    private fun DashboardActivity.screen(): View = supportFragmentManager.findFragmentById(R.id.mainFrame)!!.requireView()

    @Test
    fun favouritesTabListsOpensAndRemoves() {
        // Favourites are kept per logged-in account, so the three ids added next belong to this
        // login.
        StubServer.login("998905550101")
        val service = App.networkComponent.networkService()
        // blockingFirst waits for each add to finish, so all three are on the server before the
        // dashboard asks for the list.
        listOf(1L, 3L, 4L).forEach { service.addToFavorites(BaseRequestData(MovieIdRequest(it))).blockingFirst() }
        val activity = dashboard()
        activity.findViewById<View>(R.id.bottomNavFavourite).performClick()
        // This is a lambda so that each use finds the recycler of the fragment now on screen, not
        // one that has been replaced.
        val list = { activity.screen().findViewById<RecyclerView>(R.id.favRecycler) }
        waitUntil { list().childCount == 3 }
        assertTrue(texts(list()).containsAll(listOf("Тихая гавань", "Звёздный путь домой")))

        // The rows follow the add order 1, 3, 4, so row 1 is movie 3, as the movie_link extra
        // checks.
        list().getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MoviePreviewActivity::class.java.name, opened.component!!.className)
        assertEquals(3L, opened.getLongExtra("movie_link", 0))

        // The last row is removed after the first, from its new position.
        listOf(0, 1).forEach {
            list().getChildAt(it).findViewById<View>(R.id.removeButton).performClick()
            // Trace: at it=0, row 0 (movie 1) goes and the count drops to 2. At it=1, row 1 of the
            // remaining [3, 4] is movie 4 and the count drops to 1. Hence 0, 1, 0 below.
            waitUntil { list().adapter!!.itemCount == 2 - it }
        }
        // The server is asked directly, so this checks what was stored rather than what the list
        // shows.
        assertEquals(listOf(0, 1, 0), listOf(1L, 3L, 4L).map { service.getMovieDetails(BaseRequestData(Id(it))).blockingFirst().data.movie_detail!!.is_favorite })
        // A new view of the tab shows the list as it is, without taking a removal again (the list is
        // asked anew each time, as after the two-minute response cache).
        repeat(3) {
            // Clearing the OkHttp cache makes the favourites request reach the stub server again
            // instead of being answered from a cached response.
            App.networkComponent.okHttpClient().cache!!.evictAll()
            activity.findViewById<View>(R.id.bottomNavTitle).performClick()
            // Waiting for the title tab to replace the favourites fragment makes the next click
            // build a new FavouriteFragment rather than act on the old one.
            waitUntil { activity.supportFragmentManager.findFragmentById(R.id.mainFrame) !is FavouriteFragment }
            activity.findViewById<View>(R.id.bottomNavFavourite).performClick()
            waitUntil { list()?.adapter?.itemCount == 1 }
            // Extra idling lets any late answer land, so a removed row coming back after the count
            // first reached 1 would fail the next assertion.
            repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            assertEquals(listOf("Звёздный путь домой"), (list().adapter as FavouriteAdapter).data.map { it.name })
        }

        // Pulling to refresh loads the list again.
        service.addToFavorites(BaseRequestData(MovieIdRequest(1L))).blockingFirst()
        App.networkComponent.okHttpClient().cache!!.evictAll()
        // Movies 1 and 3 are now favourites on the server, so the refreshed list should hold two
        // rows.
        activity.screen().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).pull()
        waitUntil { list().adapter?.itemCount == 2 }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun favouritesTabLoggedOutAsksToLogIn() {
        // No login is made in this test, so the favourites request is answered as for a logged-out
        // user.
        val activity = dashboard()
        activity.findViewById<View>(R.id.bottomNavFavourite).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains("Нужно авторизоваться") } == true }
        assertEquals(0, activity.screen().findViewById<RecyclerView>(R.id.favRecycler).childCount)
        // The same answer without data asks too.
        ShadowDialog.getLatestDialog().dismiss()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.mainFrame) as FavouriteFragment
        // renderFav is called directly with a 403 answer whose data is null. The unchecked cast
        // only satisfies the parameter type, since generics are erased at runtime.
        ViewModelProvider(fragment)[FavoriteViewModel::class.java].renderFav(BaseResponseData<MovieFavorites?>(null, "Forbidden", 403) as BaseResponseData<MovieFavorites>, fragment)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun searchTabHintsSearchPagesClearAndOpen() {
        val activity = dashboard()
        activity.findViewById<View>(R.id.bottomNavSearch).performClick()
        // The tab's own tips (for no text) come first: an answer still on its way could land after a
        // later one and replace its hints.
        waitUntil {
            // A visible filter icon and a hints adapter show that the tips for empty text have
            // arrived, so they cannot overwrite the hints for the text typed next.
            activity.screen().findViewById<View>(R.id.filterImage).visibility == View.VISIBLE &&
                activity.screen().findViewById<RecyclerView>(R.id.searchHints).adapter != null
        }
        val input = activity.screen().findViewById<EditText>(R.id.searchInput)
        val hints = activity.screen().findViewById<RecyclerView>(R.id.searchHints)
        val results = activity.screen().findViewById<RecyclerView>(R.id.searchResults)
        input.setText("звё")
        waitUntil { texts(hints) == listOf("Звёздный путь домой") }

        // A tapped hint searches: once its answer and any other have come, its results are shown and
        // no tips were asked for the text it set.
        val tips = ViewModelProvider(activity.supportFragmentManager.findFragmentById(R.id.mainFrame)!!).get(SearchViewModel::class.java).tipsLiveData
        val hintTips = tips.value
        hints.getChildAt(0).performClick()
        waitUntil { results.isShown }
        // Ten rounds of idling and 50 ms sleeps give any other answer time to land before the
        // checks.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertSame(hintTips, tips.value)
        assertTrue(results.isShown)
        assertEquals(listOf("Звёздный путь домой"), (results.adapter as SearchResultAdapter).data.map { it.name })

        input.setText("з")
        // With a single character, the search action shows the toast and does not search, so the
        // results stay hidden.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("В поиске должно быть хотя бы 2 символа!", ShadowToast.getTextOfLatestToast())
        // Hints for the one-letter text still come, even though the search itself is refused.
        waitUntil { texts(hints).contains("Смех до слёз") }
        assertFalse(results.isShown)

        // Four matches come in pages of three: reaching the end asks for page 2, not page 1 again.
        input.setText("й ")
        waitUntil { texts(hints).contains("Летний сад") }
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { results.isShown }
        // Position 2 is the last row of the first page of three, so reaching it asks for the next
        // page. That page adds the fourth match, giving 3 + 1 = 4 rows.
        results.scrollToPosition(2)
        waitUntil { results.adapter?.itemCount == 4 }
        assertEquals(listOf("Звёздный путь домой", "Летний сад", "Город под луной", "Первый онлайн"), (results.adapter as SearchResultAdapter).data.map { it.name })

        // The first result opens the movie page. Clearing then empties the input.
        results.getChildAt(0).performClick()
        assertEquals(MoviePreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.screen().findViewById<View>(R.id.clearText).performClick()
        assertEquals("", input.text.toString())
    }

    @Test
    fun seeAllOfATitleBlockSearchesWithItsFilterAndTitle() {
        val activity = dashboard()
        val title = { activity.findViewById<ViewGroup>(R.id.mainLinear) }
        waitUntil { texts(title()).contains("Новинки") }
        // This picks the first child of mainLinear whose texts include the block's heading.
        val block = (0 until title().childCount).map { title().getChildAt(it) }.first { texts(it).contains("Новинки") }
        block.findViewById<View>(R.id.seeAll).performClick()
        val results = { activity.screen().findViewById<RecyclerView>(R.id.searchResults) }
        waitUntil { results().isShown }
        // The search screen opened by "see all" shows the block's name as its title.
        assertEquals("Новинки", activity.screen().findViewById<TextView>(R.id.title).text)
        assertEquals(listOf("Тихая гавань", "Звёздный путь домой", "Большая перемена"), (results().adapter as SearchResultAdapter).data.map { it.name })

        // A typed search keeps the block's filter on every page, as its lit icon says.
        val blockResults = results().adapter
        val input = activity.screen().findViewById<EditText>(R.id.searchInput)
        input.setText("а ")
        waitUntil { texts(activity.screen().findViewById(R.id.searchHints)).contains("Большая перемена") }
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Waiting for a different adapter keeps the assertion from reading the block's results
        // while they are still on screen.
        waitUntil { results().isShown && results().adapter !== blockResults }
        // Scrolling to the last row asks for any further page, so the filter is checked on later
        // pages as well as the first.
        results().scrollToPosition(results().adapter!!.itemCount - 1)
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertEquals(listOf("Тихая гавань", "Большая перемена"), (results().adapter as SearchResultAdapter).data.map { it.name })
    }

    /**
     * Idling after the click applies the adapter updates the click posts, so chips() reads the new
     * state.
     */
    private fun View.tap() {
        performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * This reads each chip's checked value from the adapter data, not from the views, and fails on
     * a null entry.
     */
    private fun chips(row: View) = (row.findViewById<RecyclerView>(R.id.flexRecycler).adapter as FlexAdapter).data.map { it!!.checked }

    /**
     * This returns the filter rows in screen order; callers take the first three as year, type and
     * genre.
     */
    private fun FilterActivity.rows() = findViewById<ViewGroup>(R.id.mainList).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** Drags the slider's left thumb to the middle of its track, then picks "Сериалы" and one genre, selects all genres and drops the first. */
    private fun FilterActivity.edit() {
        val (year, type, genre) = rows()
        val range = year.findViewById<RangeSeekBar>(R.id.range)
        // Touches land at half the slider's height, so they hit the track.
        val y = range.height / 2f
        // DOWN at x=0 grabs the left thumb at the start of the track, and MOVE and UP at half the
        // width drop it in the middle.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to range.width / 2f, MotionEvent.ACTION_UP to range.width / 2f)
            .forEach { (action, x) -> range.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        // Child 2 is the third type chip. After the tap only it is checked, and the first chip,
        // which was on, is off, as the assertion shows.
        type.findViewById<RecyclerView>(R.id.flexRecycler).getChildAt(2).tap()
        genre.findViewById<RecyclerView>(R.id.flexRecycler).getChildAt(2).tap()
        assertEquals(listOf(0, 0, 1, 0), chips(type))
        assertEquals(listOf(0, 0, 1, 0), chips(genre))
        // Select-all checks all four genres. Tapping child 0 then unchecks only the first.
        genre.findViewById<View>(R.id.selectAll).tap()
        assertEquals(listOf(1, 1, 1, 1), chips(genre))
        genre.findViewById<RecyclerView>(R.id.flexRecycler).getChildAt(0).tap()
        assertEquals(listOf(0, 1, 1, 1), chips(genre))
        // A chip row bound again to a chip without an icon shows no icon.
        val chipRow = genre.findViewById<RecyclerView>(R.id.flexRecycler)
        // The holder at position 0 is bound first with an icon set on its data, then rebound to
        // position 1 on the same holder. This checks that the image visibility is reset rather
        // than left from the earlier bind.
        val chip = chipRow.findViewHolderForAdapterPosition(0) as FlexAdapter.MyHolder
        val chipAdapter = chipRow.adapter as FlexAdapter
        chipAdapter.data[0]!!.icon = "icon.png"
        chipAdapter.onBindViewHolder(chip, 0)
        chipAdapter.onBindViewHolder(chip, 1)
        assertEquals(View.GONE, chip.itemView.findViewById<View>(R.id.chipImage).visibility)
    }

    /**
     * Robolectric only records the activity the search tab starts, so the intent is returned for
     * the caller to build FilterActivity from.
     */
    private fun searchTabFilter(): Pair<DashboardActivity, Intent> {
        val activity = dashboard()
        activity.findViewById<View>(R.id.bottomNavSearch).performClick()
        waitUntil { activity.screen().findViewById<View>(R.id.filterImage).isShown }
        activity.screen().findViewById<View>(R.id.filterButton).performClick()
        // nextStartedActivityForResult takes the request off the queue, and its intent also serves
        // later as the key for receiveResult.
        return activity to shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun filterScreenEditsAndTheSearchTabSearchesWithIt() {
        val (activity, request) = searchTabFilter()
        val filter = Robolectric.buildActivity(FilterActivity::class.java, request).setup().get()
        // The first ten texts are the year heading with its bounds 1990 and 2024, the type heading
        // with its four chips, the genre heading and its select-all.
        assertEquals(listOf("Год", "1990", "2024", "Тип", "Все", "Фильмы", "Сериалы", "ТВ", "Жанр", "Выбрать все"), texts(filter.findViewById(R.id.mainList)).take(10))
        filter.edit()
        val from = filter.rows()[0].findViewById<TextView>(R.id.minValue).text.toString().toInt()
        // Half of the 1990–2024 track is about 1990 + 34/2 = 2007, and the range allows for thumb
        // size and rounding.
        assertTrue(from in 2000..2010)
        filter.findViewById<View>(R.id.showResultButton).performClick()
        val result = shadowOf(filter).resultIntent
        // The filter comes back as JSON under "newFilter", and its first entry is the year range.
        assertEquals(from, Gson().fromJson(result.getStringExtra("newFilter"), FilterObject::class.java).filter!![0].selected_from)

        // Delivering the result to the dashboard makes the search tab run a search with the edited
        // filter.
        shadowOf(activity).receiveResult(request, shadowOf(filter).resultCode, result)
        val results = activity.screen().findViewById<RecyclerView>(R.id.searchResults)
        // Only one movie matches the edited filter.
        waitUntil { results.isShown && results.childCount == 1 }
        assertEquals("Город под луной", texts(results.getChildAt(0))[0])

        val cancelled = Robolectric.buildActivity(FilterActivity::class.java, request).setup().get()
        // Cancel finishes the screen without setting a result intent.
        cancelled.findViewById<View>(R.id.cancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertNull(shadowOf(cancelled).resultIntent)
    }

    @Test
    fun filterClearResetsEveryRow() {
        val filter = Robolectric.buildActivity(FilterActivity::class.java, searchTabFilter().second).setup().get()
        filter.edit()
        // Clear is pressed after edit(), so every row had been changed before the reset.
        filter.findViewById<View>(R.id.clear).performClick()
        val (year, type, genre) = filter.rows()
        // The year row returns to the full 1990–2024 bounds, only the first type chip is on, and
        // no genre is checked.
        assertEquals(listOf("1990", "2024"), listOf(R.id.minValue, R.id.maxValue).map { year.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf(1, 0, 0, 0), chips(type))
        assertEquals(listOf(0, 0, 0, 0), chips(genre))
        filter.findViewById<View>(R.id.showResultButton).performClick()
        val returned = Gson().fromJson(shadowOf(filter).resultIntent.getStringExtra("newFilter"), FilterObject::class.java).filter!!
        // The returned filter carries the reset bounds as well, not only the views.
        assertEquals(listOf(1990, 2024), listOf(returned[0].selected_from, returned[0].selected_to))
    }
}
