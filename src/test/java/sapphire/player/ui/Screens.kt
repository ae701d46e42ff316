package sapphire.player.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper, moving its clock along, until [cond] holds; fails after 10 s. */
fun waitUntil(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The next activity started, checked to be [cls]. */
fun started(cls: Class<*>): Intent = nextStarted().also { assertEquals(cls.name, it.component?.className) }

fun RecyclerView.clickAt(i: Int) {
    scrollToPosition(i)
    waitUntil("row $i") { findViewHolderForAdapterPosition(i) != null }
    findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}

/** Pulls to refresh: runs the listener the screen set, as a finished pull gesture does. */
fun SwipeRefreshLayout.pull() =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** The non-blank texts shown under [v] by TextViews with the id [id], or by any TextView for 0, in layout order. */
fun texts(v: View, id: Int = 0): List<String> = when {
    !v.isShown -> listOf()
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { (id == 0 || v.id == id) && it.isNotBlank() })
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
    else -> listOf()
}

/** Opens activities and closes them after the test, so their players, timers and sockets stop. */
class Activities : ExternalResource() {
    private val opened = ArrayList<ActivityController<*>>()

    fun <T : Activity> open(c: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(c, intent).also { opened.add(it) }.setup().get()

    override fun after() = opened.forEach { it.pause().stop().destroy() }
}
