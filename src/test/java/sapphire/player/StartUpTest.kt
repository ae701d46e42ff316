package sapphire.player

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import sapphire.player.screens.main.DashboardActivity

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Before
    fun setUp() = StubServer.start()

    @Test
    fun launcherShowsTitlePage() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println(texts.joinToString("\n"))
        assertTrue(texts.isNotEmpty())
    }
}
