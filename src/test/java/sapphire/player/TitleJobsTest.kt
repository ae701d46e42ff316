/*
 * Drives the dashboard under Robolectric against the backend from StubServer. It covers bottom-bar
 * tabs and back navigation, the title page's rows and the screens they open, logged-out and
 * logged-in profile loading, a block chosen before launch, the hand-over to NoNetworkActivity and
 * back, collections with a failing page, and how the block converter types its items. Screens
 * opened by a click are read back with started(...), and where they must run they are built from
 * that intent with Robolectric.buildActivity. Asynchronous results are awaited with waitUntil or
 * by idling the main looper. assertStripes and assertLit check row backgrounds and which tab label
 * is highlighted.
 */
package sapphire.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.movie.Movie
import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.model.watchroom.WatchroomCreateRequestData
import sapphire.player.screens.auth.AuthActivity
import sapphire.player.screens.collection.AllCollectionsActivity
import sapphire.player.screens.collection.CollectionActivity
import sapphire.player.screens.iptvservice.main.IpTvServiceActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.main.NoNetworkActivity
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment
import sapphire.player.screens.main.searchFragment.SearchFragment
import sapphire.player.screens.main.searchFragment.SearchResultAdapter
import sapphire.player.screens.main.titleFragment.TitleFragment
import sapphire.player.screens.main.titleFragment.TitleViewModel
import sapphire.player.screens.main.titleFragment.mainAdapters.BannerAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.MoviesListAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.WatchRoomsListAdapter
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.service.ServiceActivity
import sapphire.player.screens.user_data.user_profile.ProfileData
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity
import sapphire.player.ui.pull
import sapphire.player.ui.started
import sapphire.player.ui.waitUntil
import java.time.Duration

/** Dashboard tabs, title page, network check, collections. */
@RunWith(RobolectricTestRunner::class)
class TitleJobsTest {
    /**
     * Before each test, StubServer.start points the app at the shared backend, clears the prefs
     * and sets isFirstLaunch to false.
     */
    @Before
    fun setUp() = StubServer.start()

    @Test
    fun bottomBarSwitchesTabsAndBackPopsThem() {
        val a = dashboard()
        // shown() reads the fragment in mainFrame each time it is called, so each waitUntil sees
        // the tab as it is after pending transactions.
        fun shown() = a.supportFragmentManager.findFragmentById(R.id.mainFrame)
        // The dashboard opens on TitleFragment, so only the title label is lit at first.
        assertLit(a, R.id.titleText)
        // Logged out: the login button instead of the user.
        waitUntil { a.findViewById<View>(R.id.authButton).isShown }
        assertFalse(a.findViewById<View>(R.id.userAvatar).isShown)
        // Clicking favourite, then search, then title is expected to stack entries, so that back
        // later walks through search, favourite and title in turn.
        val tabs = listOf(R.id.bottomNavFavourite to FavouriteFragment::class.java, R.id.bottomNavSearch to SearchFragment::class.java,
            R.id.bottomNavTitle to TitleFragment::class.java)
        // Maps each screen to the one bottom-bar label that must carry the accent colour while
        // that screen is shown.
        val lit = mapOf(FavouriteFragment::class.java to R.id.favouriteText, SearchFragment::class.java to R.id.searchText,
            TitleFragment::class.java to R.id.titleText)
        tabs.forEach { (tab, screen) ->
            a.findViewById<View>(tab).performClick()
            waitUntil { screen.isInstance(shown()) }
            assertLit(a, lit.getValue(screen))
        }
        // Back walks the same way back to the first title entry, then leaves.
        listOf(SearchFragment::class.java, FavouriteFragment::class.java, TitleFragment::class.java).forEach { screen ->
            a.onBackPressed()
            waitUntil { screen.isInstance(shown()) }
            assertLit(a, lit.getValue(screen))
        }
        // Three backs have reached the first title entry and the activity stays open; one more
        // back finishes it.
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun titlePageShowsMainPageAndOpensItsParts() {
        // Logs in first so that the dashboard loads a profile; the name awaited below is the one
        // the backend keeps for this phone.
        StubServer.login("998903334455")
        // Creates a private watchroom for movie 1 through the app's own service before the
        // dashboard opens, so the watchroom row can contain it.
        val room = runBlocking {
            App.networkComponent.networkService().createWatchroom(BaseRequestData(WatchroomCreateRequestData(1, null, "private")))
        }.data!!.watchroom!!
        val a = dashboard()
        val main = a.findViewById<LinearLayout>(R.id.mainLinear)
        // Waits for both the rows and the profile name, since each arrives asynchronously.
        waitUntil { main.childCount >= 6 && a.findViewById<TextView>(R.id.userId).text == "Вера" }
        val rows = (0 until main.childCount).map { main.getChildAt(it) }
        // Each row is tagged with its kind, so this fixes the page's block order: banner, service,
        // movies, watchroom, movies, collection.
        assertEquals(listOf("banner", "service", "movies", "watchroom", "movies", "collection"), rows.map { it.tag })
        assertStripes(a, rows)

        val banners = rows[0].findViewById<RecyclerView>(R.id.bannerRecycler)
        banners.getChildAt(0).performClick()
        // The first banner is a movie banner and opens the preview with movie_link 3.
        assertEquals(3L, started(MoviePreviewActivity::class.java).getLongExtra("movie_link", 0))
        val browser = ComponentName("browser", "Browser")
        // Registers an activity that accepts ACTION_VIEW http intents in the shadow package
        // manager, so the link banner's intent has an activity to resolve to.
        shadowOf(a.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        }
        // The second banner may have no view holder yet; scrolling and idling lets the
        // RecyclerView lay it out before findViewHolderForAdapterPosition.
        banners.scrollToPosition(1)
        idle()
        banners.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The link banner starts a VIEW intent whose data ends with /terms, read back as the next
        // started activity.
        val link = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!.endsWith("/terms"))

        val services = rows[1].findViewById<RecyclerView>(R.id.servicesRecycler)
        // The first service opens ServiceActivity with serviceId 1, and the second opens the IPTV
        // service screen.
        services.getChildAt(0).performClick()
        assertEquals(1L, started(ServiceActivity::class.java).getLongExtra("serviceId", 0))
        services.getChildAt(1).performClick()
        started(IpTvServiceActivity::class.java)

        // Keeps a reference to the title fragment so that its view model can still be reached
        // after the tab switches to search.
        val title = a.supportFragmentManager.findFragmentById(R.id.mainFrame) as TitleFragment
        // See-all on the first movies row replaces the title tab with a SearchFragment titled with
        // the block's name, lighting the search label.
        rows[2].findViewById<View>(R.id.seeAll).performClick()
        idle()
        val search = a.supportFragmentManager.findFragmentById(R.id.mainFrame) as SearchFragment
        assertEquals("Новинки", search.titleText)
        assertLit(a, R.id.searchText)
        val results = search.requireView().findViewById<RecyclerView>(R.id.searchResults)
        // The backend answers this block with three movies; the names are compared as a set, so
        // their order is not checked.
        waitUntil { results.adapter?.itemCount == 3 }
        assertEquals(setOf("Тихая гавань", "Звёздный путь домой", "Большая перемена"),
            (results.adapter as SearchResultAdapter).data.map { it.name }.toSet())
        // A page answered while no view of the tab observes (a new view not started yet) reaches the
        // next one that observes, once.
        val model = ViewModelProvider(title.viewModelStore, title.factory)[TitleViewModel::class.java]
        // Asks for the page while search is shown; loadingLiveData's second value turning false
        // marks the end of loading.
        model.getPage(title)
        waitUntil { model.loadingLiveData.value?.second == false }
        val pages = ArrayList<Any>()
        val observer = Observer<Any?> { it?.let { pages.add(it) } }
        // Adding and removing the observer at once delivers only the value held at registration,
        // so exactly one page shows that the answer was kept for the next observer.
        model.mainPageLiveData.observeForever(observer)
        model.mainPageLiveData.removeObserver(observer)
        assertEquals(1, pages.size)
        // Back returns to the title tab.
        a.onBackPressed()
        idle()

        val rooms = rows[3].findViewById<RecyclerView>(R.id.wideRecycler)
        // Finds the created room in the row's data by equality, then scrolls there so that its
        // holder exists before the click.
        val at = (rooms.adapter as WatchRoomsListAdapter).data.indexOf(room)
        rooms.scrollToPosition(at)
        idle()
        rooms.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        // The room opens WatchTogetherUserActivity with the room link as the intent's data.
        val watch = started(WatchTogetherUserActivity::class.java)
        assertEquals(room.roomLink, watch.dataString)

        val collections = rows[5].findViewById<RecyclerView>(R.id.collectionsRecycler)
        // The row shows 5 collections, while see-all hands 6 to AllCollectionsActivity under
        // "DATA".
        assertEquals(5, collections.adapter!!.itemCount)
        rows[5].findViewById<View>(R.id.seeAllCollections).performClick()
        assertEquals(6, (started(AllCollectionsActivity::class.java).getSerializableExtra("DATA") as List<*>).size)

        // The avatar only gets its click listener once the profile has arrived, so waiting for it
        // avoids clicking too early.
        waitUntil { a.findViewById<View>(R.id.userAvatar).hasOnClickListeners() }
        // A user without a picture still sees the way into the profile.
        assertNotNull(a.findViewById<View>(R.id.userAvatar).background)
        a.findViewById<View>(R.id.userAvatar).performClick()
        // The profile screen receives the user data as a string that contains the logged-in phone.
        assertTrue(started(ProfileData::class.java).getStringExtra("user_data")!!.contains("998903334455"))

        // Pull to refresh rebuilds the rows (of the view made anew on return from search), striped from the top again.
        val main2 = a.findViewById<LinearLayout>(R.id.mainLinear)
        // mainLinear is looked up again because the title view was rebuilt on return from search,
        // and the old rows belong to the previous view.
        waitUntil { main2.childCount == 6 }
        val first = main2.getChildAt(0)
        a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).pull()
        // Comparing the first row by identity makes the wait end only once the rows were rebuilt,
        // not while the old six are still there.
        waitUntil { main2.childCount == 6 && main2.getChildAt(0) !== first }
        val rows2 = (0 until main2.childCount).map { main2.getChildAt(it) }
        assertStripes(a, rows2)

        // A row bound again keeps nothing of its last item: a link banner shows no movie's genre, a movie
        // without a service no service icon, a room's movie without category no genre.
        val banner = rows2[0].findViewById<RecyclerView>(R.id.bannerRecycler).findViewHolderForAdapterPosition(0)!!
        (banner.bindingAdapter as BannerAdapter).onBindViewHolder(banner, 1)
        assertEquals("", banner.itemView.findViewById<TextView>(R.id.genre).text.toString())
        val movie = rows2[2].findViewById<RecyclerView>(R.id.shortRecycler).findViewHolderForAdapterPosition(0) as MoviesListAdapter.MovieHolder
        val icon = movie.itemView.findViewById<ImageView>(R.id.shortItemServiceIcon)
        // Waits until the first movie's service icon has loaded, so a null drawable after
        // rebinding shows that the icon was cleared.
        waitUntil { icon.drawable != null }
        // Reads the adapter's private data list by reflection, so that the second movie's service
        // can be removed before it is bound into the first holder.
        val movies = MoviesListAdapter::class.java.getDeclaredField("data").apply { isAccessible = true }.get(movie.bindingAdapter) as List<*>
        (movies[1] as Movie).service = null
        (movie.bindingAdapter as MoviesListAdapter).onBindViewHolder(movie, 1)
        assertNull(icon.drawable)
        val roomRow = rows2[3].findViewById<RecyclerView>(R.id.wideRecycler).findViewHolderForAdapterPosition(0) as WatchRoomsListAdapter.WatchroomHolder
        // Replaces the room's movie with a copy that has no category, then binds position 0 again
        // in place.
        roomRow.item!!.movie = roomRow.item!!.movie!!.copy(category = null)
        roomRow.bind(0)
        assertEquals("", roomRow.itemView.findViewById<TextView>(R.id.wideItemGenre).text.toString())
    }

    @Test
    fun loggedOutResumeAsksNoProfileAndLoginFromTheButtonShowsTheUser() {
        // Keeps the controller to pause and resume the same activity later.
        val c = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val a = c.get()
        waitUntil { a.findViewById<View>(R.id.authButton)?.isShown == true }
        val title = a.supportFragmentManager.findFragmentById(R.id.mainFrame) as TitleFragment
        val profiles = ArrayList<Any>()
        // Records every non-null profile that the title view model publishes.
        ViewModelProvider(title.viewModelStore, title.factory)[TitleViewModel::class.java].profileLiveData.observeForever { it?.let { profiles.add(it) } }
        // One pause and resume while logged out, then 10 rounds of idling with 50 ms pauses (about
        // half a second), must publish no profile.
        c.pause().resume()
        repeat(10) { idle(); Thread.sleep(50) }
        assertEquals(listOf<Any>(), profiles)

        // The button opens AuthActivity. Login then goes through StubServer instead of that
        // screen, and the next resume loads the profile for the stored token.
        a.findViewById<View>(R.id.authButton).performClick()
        started(AuthActivity::class.java)
        StubServer.login("998901112233")
        c.pause().resume()
        waitUntil { a.findViewById<TextView>(R.id.userId).text == "Алиса" }
    }

    @Test
    fun blockChosenBeforeStartOpensItsSearch() {
        // A movies block is stored as chosen before start. The dashboard opens straight on search
        // with it and resets blockChosen.
        prefs.block = Gson().fromJson("""{"type":"movies","name":"Новинки","filter":[]}""", MovieBlock::class.java)
        prefs.blockChosen = true
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { a.supportFragmentManager.findFragmentById(R.id.mainFrame) is SearchFragment }
        assertLit(a, R.id.searchText)
        assertFalse(prefs.blockChosen)
    }

    @Test
    fun unreachableHostHandsOverToNoNetworkUntilItAnswers() {
        // The ping host is read from this property; with a host that never answers, the dashboard
        // finishes and starts NoNetworkActivity.
        System.setProperty("sapphire.ping.host", "unreachable.invalid")
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { a.isFinishing }
        // Builds NoNetworkActivity from the intent the dashboard started, so it runs with the same
        // extras.
        val noNetwork = Robolectric.buildActivity(NoNetworkActivity::class.java, started(NoNetworkActivity::class.java)).setup().get()
        // Advances the looper clock by a second and waits, so that any recheck against the
        // unanswering host runs and leaves the activity open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        idle()
        assertFalse(noNetwork.isFinishing)
        // Points the ping back at localhost, then reports a network as available to every
        // registered callback; the recheck succeeds, the activity finishes and it starts the
        // dashboard.
        System.setProperty("sapphire.ping.host", "localhost")
        val cm = noNetwork.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitUntil { noNetwork.isFinishing }
        started(DashboardActivity::class.java)
    }

    @Test
    fun collectionsListOpensCollectionWithPagesAndMovie() {
        val a = dashboard()
        val main = a.findViewById<LinearLayout>(R.id.mainLinear)
        // The collection row is found by tag, not by its position.
        waitUntil { main.findViewWithTag<View>("collection") != null }
        main.findViewWithTag<View>("collection").findViewById<View>(R.id.seeAllCollections).performClick()
        val all = Robolectric.buildActivity(AllCollectionsActivity::class.java, started(AllCollectionsActivity::class.java)).setup().get()
        idle()
        val list = all.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(6, list.adapter!!.itemCount)
        val evening = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.collectionItemTitle).text == "Кино на вечер" }
        evening.performClick()
        // Page 2 fails the first time it is asked.
        StubServer.failAfter("collection/movies", 1)
        // The collection screen is built from the intent the click started.
        val c = Robolectric.buildActivity(CollectionActivity::class.java, started(CollectionActivity::class.java)).setup().get()
        val movies = c.findViewById<RecyclerView>(R.id.categoryRecycler)
        assertEquals("Кино на вечер", c.findViewById<TextView>(R.id.categoryName).text)
        // The stand-in pages by 3, so page 2 is asked once the first 3 are on screen, and again on a scroll
        // after it failed; it brings the fourth movie.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The failed page shows a dialog, and the progress view is hidden again.
        assertFalse(c.findViewById<View>(R.id.categoryProgress).isShown)
        // The scroll asks for page 2 again; the retry succeeds and adds the fourth movie, which
        // opens the preview with movie_link 4.
        movies.scrollBy(0, 100)
        waitUntil { movies.adapter?.itemCount == 4 }
        movies.getChildAt(3).performClick()
        assertEquals(4L, started(MoviePreviewActivity::class.java).getLongExtra("movie_link", 0))
        // The back button finishes the collection screen.
        c.findViewById<View>(R.id.backButton).performClick()
        assertTrue(c.isFinishing)
    }

    @Test
    fun blockItemsArePickedByTheirKeys() {
        // Four items of different shapes: a room with room_link, a bare movie with url_key, a
        // wrapper with a movie key and a wrapper with a collection key.
        val json = """{"type":"x","name":"x","target":"none","filter":[],"items":[
            {"id":7,"room_link":"http://h/watchroom/7","movie":{"id":1,"url_key":"m"}},
            {"id":1,"url_key":"m","name":"Фильм"},
            {"movie":{"id":2,"name":"Вложенный"}},
            {"collection":{"id":3,"name":"Подборка"}}]}"""
        // Takes the converter from the app's Retrofit instance, so the block is parsed with the
        // same registered converters the app uses.
        val converter = App.networkComponent.retrofit().responseBodyConverter<MovieBlock>(MovieBlock::class.java, arrayOf())
        val items = converter.convert(json.toResponseBody("application/json".toMediaType()))!!.items
        // The class of each item follows its keys: Watchroom, then Movie, then the nested Movie,
        // then the nested MoviesCollection.
        assertEquals(7L, (items[0] as Watchroom).id)
        assertEquals("Фильм", (items[1] as Movie).name)
        assertEquals("Вложенный", (items[2] as Movie).name)
        assertEquals("Подборка", (items[3] as MoviesCollection).name)
    }

    private fun dashboard(): DashboardActivity {
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Returns only once TitleFragment is attached, which most checks on the page need.
        waitUntil { a.supportFragmentManager.findFragmentById(R.id.mainFrame) is TitleFragment }
        return a
    }

    /** The first three rows keep their own background; from the fourth on they alternate. */
    private fun assertStripes(a: Activity, rows: List<View>) {
        // Resolves both colours from resources, so the check follows the app's values.
        val grey = ContextCompat.getColor(a, R.color.base_dark_grey)
        val dark = ContextCompat.getColor(a, R.color.colorPrimaryDark)
        // The first three rows must have no ColorDrawable background; the safe cast turns any
        // other background into null.
        rows.take(3).forEach { assertNull((it.background as? ColorDrawable)?.color) }
        // From the fourth row on, the colours alternate grey, dark, grey, which also requires
        // exactly three such rows.
        assertEquals(listOf(grey, dark, grey), rows.drop(3).map { (it.background as ColorDrawable).color })
    }

    private fun assertLit(a: Activity, id: Int) {
        // Exactly the given label must have the accent text colour, and each of the other two must
        // not.
        val accent = ContextCompat.getColor(a, R.color.colorAccent)
        listOf(R.id.titleText, R.id.favouriteText, R.id.searchText).forEach {
            assertEquals(it == id, a.findViewById<TextView>(it).currentTextColor == accent)
        }
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
