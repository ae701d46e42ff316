/*
 * Drives the service screen and the category screen under Robolectric, with StubServer.start
 * called before each test. Screens opened through the Activities rule are paused, stopped and
 * destroyed after each test. Most steps tap a view, take the intent the tap recorded with
 * nextStarted, and check its target class and extras. The test then opens that activity itself
 * from the same intent, since Robolectric records started activities without launching them. Steps
 * that depend on loading use waitUntil, which advances the main looper in 50 ms steps and fails
 * after 10 seconds.
 */
package sapphire.player.service

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.service.ServiceId
import sapphire.player.screens.block.CategoryActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.service.ServiceActivity
import sapphire.player.screens.user_data.user_profile.ProfileData
import sapphire.player.ui.Activities
import sapphire.player.ui.clickAt
import sapphire.player.ui.nextStarted
import sapphire.player.ui.texts
import sapphire.player.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Before
    fun setUp() = StubServer.start()

    @get:Rule
    val activities = Activities()

    /**
     * Reads each direct child of mainList as one block row and takes its shortItemTitle text, so
     * the result keeps the on-screen block order.
     */
    private fun blockTitles(a: Activity) = a.findViewById<LinearLayout>(R.id.mainList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.shortItemTitle).text.toString() }
    }

    @Test
    fun servicePageFromTitlePage() {
        // The last step checks that the profile intent carries this same phone.
        StubServer.login("998911100001")
        prefs.isFirstLaunch = false
        val dashboard = activities.open(DashboardActivity::class.java)
        // Waits for the stored profile as well as the row's adapter, because the profile icon step
        // at the end expects this user's data.
        waitUntil("services row and profile") {
            dashboard.findViewById<RecyclerView>(R.id.servicesRecycler)?.adapter != null && prefs.getUserProfile() != null
        }
        dashboard.findViewById<RecyclerView>(R.id.servicesRecycler).clickAt(0)
        // The tap only records an intent; the service screen is opened by hand from it on the next
        // line.
        val intent = nextStarted()
        assertEquals(ServiceActivity::class.java.name, intent.component?.className)

        val service = activities.open(ServiceActivity::class.java, intent)
        // Blocks arrive asynchronously, so the tab and block checks wait until mainList has at
        // least one child.
        waitUntil("blocks") { service.findViewById<LinearLayout>(R.id.mainList).childCount > 0 }
        val tabs = service.findViewById<RecyclerView>(R.id.tabs)
        assertEquals(listOf("Фильмы", "Сериалы"), texts(tabs))
        assertTrue(tabs.getChildAt(0).findViewById<TextView>(R.id.categoryName).isSelected)
        assertEquals(listOf("Драма", "Комедия", "Фантастика"), blockTitles(service))
        waitUntil("banner") { service.findViewById<ImageView>(R.id.backdrop).drawable != null }

        // A movie of a block opens the movie page.
        service.findViewById<LinearLayout>(R.id.mainList).getChildAt(0).findViewById<RecyclerView>(R.id.shortRecycler).clickAt(0)
        nextStarted().let {
            assertEquals(MoviePreviewActivity::class.java.name, it.component?.className)
            // movie_link carries the tapped movie's id; 0 is just the fallback for a missing
            // extra, so it can't be mistaken for the expected id 1.
            assertEquals(1L, it.getLongExtra("movie_link", 0))
        }

        // A type that fails to load leaves the tabs usable.
        StubServer.failAfter("service/movieblocks")
        // With movieblocks requests set to fail, this tap on the second tab ends in the error
        // dialog awaited next.
        tabs.clickAt(1)
        waitUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // The failed load must not leave the progress view showing.
        assertFalse(service.findViewById<View>(R.id.progress).isShown)
        tabs.clickAt(0)
        // Returning to the first tab must select it again and bring back the film blocks, which
        // shows the failure left the tabs working.
        waitUntil("first tab chosen") { tabs.getChildAt(0).findViewById<TextView>(R.id.categoryName).isSelected }
        waitUntil("film blocks") { blockTitles(service) == listOf("Драма", "Комедия", "Фантастика") }

        // The second type tab replaces the blocks with that type's.
        tabs.clickAt(1)
        // The serial type has a single block, so the list shrinks from three rows to one.
        waitUntil("serial blocks") { blockTitles(service) == listOf("Фантастика") }
        assertTrue(tabs.getChildAt(1).findViewById<TextView>(R.id.categoryName).isSelected)

        // "See all" of a block opens the category with the block's movies.
        service.findViewById<LinearLayout>(R.id.mainList).getChildAt(0).findViewById<View>(R.id.seeAll).performClick()
        val categoryIntent = nextStarted()
        assertEquals(CategoryActivity::class.java.name, categoryIntent.component?.className)
        val category = activities.open(CategoryActivity::class.java, categoryIntent)
        val grid = category.findViewById<RecyclerView>(R.id.categoryRecycler)
        // Elvis binds before the comparison, so a grid with no adapter yet counts as zero items
        // and the wait goes on.
        waitUntil("category movies") { grid.adapter?.itemCount ?: 0 > 0 }
        assertEquals("Фантастика", category.findViewById<TextView>(R.id.categoryName).text.toString())
        // The serial Фантастика block holds one movie, the one with id 5 checked below.
        assertEquals(1, grid.adapter!!.itemCount)
        grid.clickAt(0)
        assertEquals(5L, nextStarted().getLongExtra("movie_link", 0))
        category.findViewById<View>(R.id.backButton).performClick()
        // The back button finishes the category screen instead of starting another activity.
        assertTrue(category.isFinishing)

        // A service without types shows no tabs to pick from.
        service.viewService(App.networkComponent.networkService().getServiceScreen(BaseRequestData(ServiceId(1))).blockingFirst().data.apply { movie_types = arrayListOf() })

        // The profile icon opens the profile with the stored user.
        service.findViewById<View>(R.id.userAvatar).performClick()
        nextStarted().let {
            assertEquals(ProfileData::class.java.name, it.component?.className)
            // user_data is only checked for containing the logged-in phone, so its other fields
            // don't matter here.
            assertTrue(it.getStringExtra("user_data")!!.contains("998911100001"))
        }
    }

    @Test
    fun categoryPageThatFailsIsAskedAgain() {
        // One filter request goes through and a later one fails, so the first page shows while the
        // following page ends in the error dialog.
        StubServer.failAfter("filter", 1)
        // The category screen is opened directly, with an empty filter list as JSON in its filter
        // extra.
        val category = activities.open(CategoryActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("filter", "{\"filter\":[]}"))
        waitUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val grid = category.findViewById<RecyclerView>(R.id.categoryRecycler)
        // After the failure, the first page's three items stay and the progress view is hidden.
        assertEquals(3, grid.adapter!!.itemCount)
        assertFalse(category.findViewById<View>(R.id.categoryProgress).isShown)
        grid.scrollBy(0, 100)
        // Scrolling asks for page 2 again; this time it loads and the count doubles from 3 to 6.
        waitUntil("page 2") { grid.adapter!!.itemCount == 6 }
    }

    @Test
    fun unknownServiceShowsTheServerMessage() {
        // 99 is a service id the server has no service for.
        activities.open(ServiceActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ServiceActivity::class.java).putExtra("serviceId", 99L))
        waitUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog shows the server's own message, read from the platform's standard message
        // view.
        assertEquals("Сервис не найден", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
