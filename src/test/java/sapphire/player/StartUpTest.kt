/*
 * Starts the app under Robolectric against the backend from StubServer. It checks that application
 * start-up set the language pref, the network component, Firebase, AppMetrica and a Timber tree,
 * and that the dashboard's first screen shows the three bottom-bar labels.
 */
package sapphire.player

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import sapphire.player.generals.App
import sapphire.player.screens.main.DashboardActivity
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Before
    fun setUp() = StubServer.start()

    @Test
    fun launcherShowsTitlePage() {
        // App.onCreate has set up prefs, the Dagger graph, the analytics SDKs and Timber.
        assertEquals("ru", App.prefs.lang)
        assertNotNull(App.networkComponent.networkService())
        assertEquals(App.context.getString(R.string.google_app_id), FirebaseApp.getInstance().options.applicationId)
        YandexMetrica.reportEvent("start-up") // throws unless activated
        assertTrue(Timber.forest().any { it is App.ReleaseTree })

        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Drains the main looper 50 times with 100 ms pauses, about 5 seconds in all, so that
        // replies from other threads can post back to the main thread.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val texts = ArrayList<String>()
        // walk goes depth-first from the decor view and keeps only visible, non-blank TextViews,
        // so the check does not depend on which views hold the labels.
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println(texts.joinToString("\n"))
        // containsAll ignores order and extra texts, so only the presence of the three labels is
        // asserted.
        assertTrue(texts.containsAll(listOf("Главная", "Новинки", "Подборки")))
    }
}
