/*
 * Exercises watch-together under Robolectric: the room dialog on the movie page, inviting
 * cowatchers, sharing the room link, keeping the host's and guest's players in step, and the room
 * chat, plus JSON rules for socket events and rooms and the push token upload. Host and guest
 * share one app process. The test logs in one phone after another, and the guest side sets
 * prefs.token to the guest's token before opening its screens, so both activities run side by side
 * as two users. The helpers build on each other: startHost goes through openRoomDialog and opens
 * the host's player, openGuest joins that room from the dashboard, and openChat, send and rows
 * drive and read either side's chat.
 */
package sapphire.player.watchtogether

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sapphire.player.R
import sapphire.player.StubServer
import sapphire.player.fcm.PlayerFirebaseMessagingService
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.socket.SocketEvent
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.model.watchroom.WatchroomChangeWatchersRequestData
import sapphire.player.model.watchroom.WatchroomCreateRequestData
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.main.titleFragment.mainAdapters.WatchRoomsListAdapter
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.watchtogether.PickFriendsDialogFragment
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment
import sapphire.player.screens.watchtogether.activity.WatchTogetherActivity
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity
import sapphire.player.screens.watchtogether.chat.WatchTogetherChatDialogFragment
import sapphire.player.ui.Activities
import sapphire.player.ui.clickAt
import sapphire.player.ui.nextStarted
import sapphire.player.ui.started
import sapphire.player.ui.texts
import sapphire.player.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class WatchTogetherTest {
    @Before
    fun setUp() = StubServer.start()

    @get:Rule
    val activities = Activities()

    /**
     * These are getters, so each use reads the current application and network service rather than
     * values fixed when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val service get() = App.networkComponent.networkService()

    /**
     * getWatchroom is suspending, so runBlocking waits for the answer on the test thread; tests
     * call this inside waitUntil to see a room's watchers and links change on the server.
     */
    private fun room(id: Long): Watchroom = runBlocking {
        service.getWatchroom(BaseRequestData(WatchroomChangeWatchersRequestData(id))).data!!.watchroom!!
    }

    /** Opens the movie page and taps "watch together", which creates a room and shows its dialog. */
    private fun openRoomDialog(movieId: Long): Pair<MoviePreviewActivity, WatchTogetherDialogFragment> {
        val movie = activities.open(MoviePreviewActivity::class.java, Intent(app, MoviePreviewActivity::class.java).putExtra("movie_link", movieId))
        // A set tag on movieName is taken as the sign that the movie's details have loaded.
        waitUntil("movie page") { movie.findViewById<TextView>(R.id.movieName).tag != null }
        movie.findViewById<View>(R.id.watchTogether).performClick()
        // The dialog counts only once its view exists, because callers read views from it right
        // away.
        waitUntil("room dialog") { movie.supportFragmentManager.fragments.any { it is WatchTogetherDialogFragment && it.view != null } }
        // single() fails the test if the tap left more than one room dialog.
        return movie to movie.supportFragmentManager.fragments.filterIsInstance<WatchTogetherDialogFragment>().single()
    }

    @Test
    fun roomFromMoviePage() {
        StubServer.login("998911300002")
        // The guest logs in first only to learn his user id; the host then logs in for the rest of
        // the test.
        val guestId = service.loadUserProfile().blockingFirst().data!!.profile!!.id!!
        StubServer.login("998911300001")
        // An earlier room with Борис makes him a cowatcher.
        runBlocking { service.createWatchroom(BaseRequestData(WatchroomCreateRequestData(2, null, "private", arrayOf(2L)))) }
        // An app that can share text.
        val share = ComponentName("example.share", "example.share.Share")
        // Registers an app answering text/plain ACTION_SEND, so the invite list gets a share entry
        // next to copy link.
        shadowOf(app.packageManager).addActivityIfNotPresent(share)
        shadowOf(app.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })

        val (movie, dialog) = openRoomDialog(1)
        val view = dialog.requireView()
        assertEquals("Тихая гавань", view.findViewById<TextView>(R.id.title).text.toString())
        // The room id comes from the room JSON the dialog received in its DATA argument.
        val roomId = Watchroom.fromJson(dialog.requireArguments().getString("DATA")).id
        val cowatchers = view.findViewById<RecyclerView>(R.id.contacts_recycler)
        // Two rows: the add-person item first, then the one cowatcher known from the earlier room.
        waitUntil("cowatchers") { cowatchers.adapter?.itemCount == 2 }
        assertEquals(listOf("Найти человека", "Борис"), texts(cowatchers, R.id.name))
        // Борис has no picture: his row still shows where it goes.
        assertNotNull(cowatchers.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.avatar).background)

        // Tapping a cowatcher adds him to the room, tapping again removes him.
        cowatchers.clickAt(1)
        // Polls the server rather than the screen, so the tap must really reach the room's
        // watchers.
        waitUntil("Борис added") { room(roomId).watchers.map { it.id } == listOf(2L) }
        cowatchers.clickAt(1)
        // A second tap on the same row takes him out again, leaving the room with no watchers.
        waitUntil("Борис removed") { room(roomId).watchers.isEmpty() }

        // The add item finds people by name or phone; the one picked joins the room.
        cowatchers.clickAt(0)
        // The pick dialog is a child of the room dialog, so it is looked up in
        // childFragmentManager.
        waitUntil("pick dialog") { dialog.childFragmentManager.fragments.any { it is PickFriendsDialogFragment } }
        // dialog!! gives the fragment's Dialog, whose views are found on it directly.
        val pick = dialog.childFragmentManager.fragments.filterIsInstance<PickFriendsDialogFragment>().single().dialog!!
        val search = pick.findViewById<SearchView>(R.id.search)
        val found = pick.findViewById<RecyclerView>(R.id.suggestionsRecycler)
        // The query is not submitted, so results must come from the screen reacting to the typed
        // text.
        search.setQuery("вер", false)
        waitUntil("found by name") { found.adapter?.itemCount == 1 }
        // An id of 0 makes texts collect every visible TextView in the list.
        assertEquals(listOf("Вера"), texts(found, 0))
        // A pasted number too long for a phone is looked up as a name, and nobody has it.
        search.setQuery("12345678901234567890", false)
        waitUntil("not found") { found.adapter?.itemCount == 0 }
        // The guest's phone with a plus and spaces; he is found only if those are ignored in the
        // lookup.
        search.setQuery("+998 91 130 00 02", false)
        // Requiring a text other than Вера's proves the list now shows the phone result and not
        // the earlier name match.
        waitUntil("found by phone") { found.adapter?.itemCount == 1 && texts(found, 0) != listOf("Вера") }
        found.clickAt(0)
        waitUntil("guest added") { room(roomId).watchers.map { it.id } == listOf(guestId) }
        // The picked guest also joins the cowatcher list, making three rows with the add item.
        assertEquals(3, cowatchers.adapter!!.itemCount)

        // Copy link and the share apps.
        val invites = view.findViewById<RecyclerView>(R.id.inviteRecycler)
        invites.clickAt(0)
        // Copying happens inside the click, so the clipboard is read without waiting.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(room(roomId).roomLink, clip.getItemAt(0).text.toString())
        // Two invite items: copy link, plus the one share app registered above.
        waitUntil("share apps") { invites.adapter?.itemCount == 2 }
        invites.clickAt(1)
        // The share intent targets the registered package and carries the room link as its text.
        nextStarted().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("example.share", it.component?.packageName)
            assertEquals(room(roomId).roomLink, it.getStringExtra(Intent.EXTRA_TEXT))
        }

        // Start opens the host's player for the room.
        view.findViewById<View>(R.id.button).performClick()
        // Start passes the room JSON in DATA; only its id is compared.
        nextStarted().let {
            assertEquals(WatchTogetherActivity::class.java.name, it.component?.className)
            assertEquals(roomId, Watchroom.fromJson(it.getStringExtra("DATA")).id)
        }
    }

    /**
     * The host's room for movie 1, the guest invited from the cowatchers, started from the room dialog:
     * the host's screen, the room and the guest's token.
     */
    private fun startHost(hostPhone: String, guestPhone: String): Triple<WatchTogetherActivity, Long, String> {
        // The guest logs in first to get his token and id; the host logs in last, so the screens
        // opened next belong to the host.
        val guestToken = StubServer.login(guestPhone)
        val guestId = service.loadUserProfile().blockingFirst().data!!.profile!!.id!!
        StubServer.login(hostPhone)
        // An earlier private room with the guest in it puts him in the host's cowatcher list for
        // the new room.
        runBlocking { service.createWatchroom(BaseRequestData(WatchroomCreateRequestData(2, null, "private", arrayOf(guestId)))) }
        val (_, dialog) = openRoomDialog(1)
        val roomId = Watchroom.fromJson(dialog.requireArguments().getString("DATA")).id
        val cowatchers = dialog.requireView().findViewById<RecyclerView>(R.id.contacts_recycler)
        waitUntil("cowatchers") { cowatchers.adapter?.itemCount == 2 }
        // Row 1 is the guest; row 0 is the add item.
        cowatchers.clickAt(1)
        waitUntil("guest invited") { room(roomId).watchers.any { it.id == guestId } }
        dialog.requireView().findViewById<View>(R.id.button).performClick()
        // The host's player screen is opened from the intent the Start button recorded.
        return Triple(activities.open(WatchTogetherActivity::class.java, nextStarted()), roomId, guestToken)
    }

    /** The guest opens the room from the title page's watch-room block. */
    private fun openGuest(token: String, roomId: Long): WatchTogetherUserActivity {
        prefs.token = token
        prefs.isFirstLaunch = false
        val dashboard = activities.open(DashboardActivity::class.java)
        // Waits until a view tagged watchroom exists in the dashboard before reading its rooms
        // list.
        waitUntil("watch-room block") { dashboard.window.decorView.findViewWithTag<View>("watchroom") != null }
        val rooms = dashboard.window.decorView.findViewWithTag<View>("watchroom").findViewById<RecyclerView>(R.id.wideRecycler)
        // The row is picked by room id, so other rooms the guest can see don't shift the tap.
        rooms.clickAt((rooms.adapter as WatchRoomsListAdapter).data.indexOfFirst { it.id == roomId })
        // started checks that the recorded intent targets the guest screen before that screen is
        // opened from it.
        return activities.open(WatchTogetherUserActivity::class.java, started(WatchTogetherUserActivity::class.java))
    }

    private fun openChat(a: Activity): WatchTogetherChatDialogFragment {
        a.findViewById<View>(R.id.chat).performClick()
        val fm = (a as AppCompatActivity).supportFragmentManager
        // Waits for the chat fragment's view, because send and rows read views inside it.
        waitUntil("chat") { fm.fragments.any { it is WatchTogetherChatDialogFragment && it.view != null } }
        return fm.fragments.filterIsInstance<WatchTogetherChatDialogFragment>().single()
    }

    private fun WatchTogetherChatDialogFragment.send(text: String) {
        // Sets the text and taps send without waiting; callers check the outcome through rows.
        requireView().findViewById<EditText>(R.id.send_message).setText(text)
        requireView().findViewById<View>(R.id.send).performClick()
    }

    /** The chat's rows as "kind [name:] text", kind being In, Out or InSystem, and an admin's name marked with "!". */
    private fun WatchTogetherChatDialogFragment.rows(): List<String> {
        val list = requireView().findViewById<RecyclerView>(R.id.chatRecycler)
        val adapter = list.adapter as FastAdapter<*>
        // The count is taken once on entry, so messages arriving during the read are left for a
        // later call.
        val rows = arrayOfNulls<String>(adapter.itemCount)
        // Only laid-out positions have view holders, so each pass fills the rows it can reach and
        // scrolls toward the first one still missing.
        waitUntil("chat rows") {
            for (i in rows.indices) if (rows[i] == null) list.findViewHolderForAdapterPosition(i)?.itemView?.let { row ->
                val name = row.findViewById<TextView>(R.id.username)?.let { n -> n.text.toString() + (if (n.currentTextColor == Color.RED) "!" else "") + ": " } ?: ""
                // The kind is the adapter item's class name with Chat and AdapterItem stripped;
                // for example, ChatInSystemAdapterItem gives InSystem.
                rows[i] = adapter.getItem(i)!!.javaClass.simpleName.removePrefix("Chat").removeSuffix("AdapterItem") + " " + name +
                    row.findViewById<TextView>(R.id.message).text
            }
            // indexOfFirst gives -1 once every row is read, which ends the wait; otherwise the
            // list scrolls to that gap and the next pass tries again.
            rows.indexOfFirst { it == null }.also { if (it >= 0) list.scrollToPosition(it) } < 0
        }
        return rows.map { it!! }
    }

    /**
     * A hidden badge reads as the empty string, so "no unread" compares equal to "".
     */
    private fun Activity.unread() = findViewById<TextView>(R.id.unread_count).let { if (it.isShown) it.text.toString() else "" }

    /**
     * player!! fails the test if the PlayerView has no player attached yet.
     */
    private fun Activity.player() = findViewById<PlayerView>(R.id.movie_simple_player).player!!

    @Test
    fun guestFollowsHost() {
        val (host, roomId, guestToken) = startHost("998911400001", "998911400002")
        // The host's playback starts without a tap once the screen opens.
        waitUntil("host plays the movie") { host.player().isPlaying }
        // The host plays the room's watchLink as the server reports it.
        assertEquals(room(roomId).watchLink, host.player().currentMediaItem?.playbackProperties?.uri.toString())
        // Paused, so the guest joins a stopped host.
        host.findViewById<View>(R.id.exo_pause).performClick()
        // The host is in the room once its own message comes back to it.
        val chat = openChat(host)
        chat.send("Начинаем")
        // rows compares the whole chat, so any extra line would also keep this waiting.
        waitUntil("host joined") { chat.rows() == listOf("Out Начинаем") }
        chat.dismiss()

        // The guest joins paused at the host's time, then follows the host's start and pause.
        val guest = openGuest(guestToken, roomId)
        // An unread count of 1 is the host's Начинаем, delivered as history; the player must also
        // be ready before positions are compared.
        waitUntil("guest joined") { guest.unread() == "1" && guest.player().playbackState == Player.STATE_READY }
        assertEquals(room(roomId).watchLink, guest.player().currentMediaItem?.playbackProperties?.uri.toString())
        // Compares whole seconds, because two players can't match to the millisecond; for example,
        // 1499 and 1001 both give 1.
        val sameSecond = { guest.player().currentPosition / 1000 == host.player().currentPosition / 1000 }
        waitUntil("guest paused at the host's time") { !guest.player().playWhenReady && sameSecond() }
        host.findViewById<View>(R.id.exo_play).performClick()
        waitUntil("guest plays") { guest.player().playWhenReady }
        // The host gets at least one second in, so the pause below is followed at a later position
        // than the one where the guest joined.
        waitUntil("host a second in") { host.player().currentPosition >= 1000 }
        host.findViewById<View>(R.id.exo_pause).performClick()
        // currentPosition >= 1000 rules out the guest simply staying at its joining time.
        waitUntil("guest paused at the host's second") { !guest.player().playWhenReady && guest.player().currentPosition >= 1000 && sameSecond() }
    }

    @Test
    fun roomChat() {
        val (host, roomId, guestToken) = startHost("998911500001", "998911500002")
        val hostChat = openChat(host)
        hostChat.send("Привет")
        hostChat.send("Начинаем")
        // Both sends happen before the wait, and the two lines must come back in send order.
        waitUntil("own messages back") { hostChat.rows() == listOf("Out Привет", "Out Начинаем") }

        // The guest gets the room's history on joining, counted unread while its chat is closed.
        val guest = openGuest(guestToken, roomId)
        // Both host messages arrive as history while the guest's chat is closed, so they count as
        // two unread.
        waitUntil("history") { guest.unread() == "2" }
        waitUntil("join notice") { hostChat.rows().size == 3 }
        // The third row on the host side is the join notice, naming the guest by his phone.
        assertEquals("InSystem 998911500002 присоединился к просмотру", hostChat.rows()[2])
        val guestChat = openChat(guest)
        // History lines show the host's name without the admin mark, unlike his live message
        // further on.
        assertEquals(listOf("In 998911500001: Привет", "In 998911500001: Начинаем"), guestChat.rows())
        // Opening the chat clears the badge.
        waitUntil("read") { guest.unread() == "" }

        // Each message reaches the other member and comes back marked mine; the host's name is an admin's.
        guestChat.send("Здравствуйте")
        // The guest sees its own message as Out, and the host sees it as In under the guest's
        // phone.
        waitUntil("guest's message") { guestChat.rows().last() == "Out Здравствуйте" && hostChat.rows().last() == "In 998911500002: Здравствуйте" }
        hostChat.send("Смотрим")
        // The live host message arrives with his name in red, read as the admin mark.
        waitUntil("host's message") { guestChat.rows().last() == "In 998911500001!: Смотрим" }
        guestChat.dismiss()
        hostChat.send("Пауза")
        // With the guest's chat closed, a new host message raises the badge to 1.
        waitUntil("unread") { guest.unread() == "1" }
        // After reopening, the full log is in send order, and every host line, Смотрим included,
        // shows without the admin mark.
        assertEquals(listOf("In 998911500001: Привет", "In 998911500001: Начинаем", "Out Здравствуйте", "In 998911500001: Смотрим",
            "In 998911500001: Пауза"), openChat(guest).rows())
    }

    @Test
    fun socketEventRules() {
        // Local helper that parses one socket message with a plain Gson.
        fun event(json: String) = Gson().fromJson(json, SocketEvent::class.java)
        // Chat lines are the same when room, text and author match, whatever else they carry.
        val chat = event("""{"chat":{"watchroomId":7,"message":"hi","user_name":"A","is_my_message":true,"users_count":2}}""").chat!!
        // This line differs only in fields other than room, text and author, yet it compares equal
        // and hashes the same.
        val same = event("""{"chat":{"watchroomId":7,"message":"hi","user_name":"A","system_event":true,"avatar_url":"x"}}""").chat!!
        assertTrue(chat == same && chat.hashCode() == same.hashCode())
        assertTrue(chat != event("""{"chat":{"watchroomId":7,"message":"hi","user_name":"B"}}""").chat)
        assertTrue(chat != event("""{"chat":{"watchroomId":8,"message":"hi","user_name":"A"}}""").chat)
        // A start plays only when it is not a pause too; a time request is exactly "time".
        val start = event("""{"action":{"watch_room_id":7,"message":"start","action":"Start","time":"12"}}""")
        // The time arrives as the string "12" and still reads as 12L.
        assertTrue(start.isAction && !start.isChat && start.action!!.isStart && !start.action!!.isPaused && start.action!!.time == 12L)
        // A pause counts as paused and therefore not as a start, even with its message in
        // capitals.
        assertTrue(event("""{"action":{"message":"PAUSE","action":"pause"}}""").action!!.let { !it.isStart && it.isPaused })
        assertTrue(event("""{"current":{"message":"time"}}""").current!!.isTimeEvent)
        // Time with a capital letter is not a time request, so this match is case-sensitive.
        assertTrue(!event("""{"current":{"message":"Time","time":5}}""").current!!.isTimeEvent)
    }

    @Test
    fun roomJsonWithoutSomeKeys() {
        // Keys a room answer leaves out keep their defaults: no watchers, no links, no episode.
        val room = Watchroom.fromJson("""{"id":5,"status":"private"}""")
        // The defaults are empty strings for image and watchLink and -1 for a missing episode.
        assertTrue(room.id == 5L && room.watchers.isEmpty() && room.image == "" && room.watchLink == "" && room.episodeId == -1L)
        // A null JSON still yields a room, with id -1, instead of throwing.
        assertEquals(-1L, Watchroom.fromJson(null).id)
    }

    @Test
    fun pushTokenGoesToBackend() {
        StubServer.login("998911600001")
        // The messaging service is built and created by Robolectric, and onNewToken is called on
        // it directly.
        val push = Robolectric.buildService(PlayerFirebaseMessagingService::class.java).create().get()
        push.onNewToken("push-token-1")
        // The upload is asynchronous, so the token stored for the phone is polled.
        waitUntil("token sent") { StubServer.deviceToken("998911600001") == "push-token-1" }
    }
}
