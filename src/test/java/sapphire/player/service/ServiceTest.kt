package sapphire.player.service

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.generals.prefs
import sapphire.player.screens.block.CategoryActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.service.ServiceActivity
import sapphire.player.screens.user_data.user_profile.ProfileData

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Before
    fun setUp() = StubServer.start()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun RecyclerView.clickAt(i: Int) {
        waitUntil("row $i") { findViewHolderForAdapterPosition(i) != null }
        findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    private fun blockTitles(a: Activity) = a.findViewById<LinearLayout>(R.id.mainList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.shortItemTitle).text.toString() }
    }

    @Test
    fun servicePageFromTitlePage() {
        StubServer.login("998911100001")
        prefs.isFirstLaunch = false
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil("services row and profile") {
            dashboard.findViewById<RecyclerView>(R.id.servicesRecycler)?.adapter != null && prefs.getUserProfile() != null
        }
        dashboard.findViewById<RecyclerView>(R.id.servicesRecycler).clickAt(0)
        val intent = nextStarted()
        assertEquals(ServiceActivity::class.java.name, intent.component?.className)

        val service = Robolectric.buildActivity(ServiceActivity::class.java, intent).setup().get()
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
            assertEquals(1L, it.getLongExtra("movie_link", 0))
        }

        // The second type tab replaces the blocks with that type's.
        tabs.clickAt(1)
        waitUntil("serial blocks") { blockTitles(service) == listOf("Фантастика") }
        assertTrue(tabs.getChildAt(1).findViewById<TextView>(R.id.categoryName).isSelected)

        // "See all" of a block opens the category with the block's movies.
        service.findViewById<LinearLayout>(R.id.mainList).getChildAt(0).findViewById<View>(R.id.seeAll).performClick()
        val categoryIntent = nextStarted()
        assertEquals(CategoryActivity::class.java.name, categoryIntent.component?.className)
        val category = Robolectric.buildActivity(CategoryActivity::class.java, categoryIntent).setup().get()
        val grid = category.findViewById<RecyclerView>(R.id.categoryRecycler)
        waitUntil("category movies") { grid.adapter?.itemCount ?: 0 > 0 }
        assertEquals("Фантастика", category.findViewById<TextView>(R.id.categoryName).text.toString())
        assertEquals(1, grid.adapter!!.itemCount)
        grid.clickAt(0)
        assertEquals(5L, nextStarted().getLongExtra("movie_link", 0))

        // The profile icon opens the profile with the stored user.
        service.findViewById<View>(R.id.userAvatar).performClick()
        nextStarted().let {
            assertEquals(ProfileData::class.java.name, it.component?.className)
            assertTrue(it.getStringExtra("user_data")!!.contains("998911100001"))
        }
    }
}
