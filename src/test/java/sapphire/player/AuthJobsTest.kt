/*
 * Robolectric tests that drive the auth screens against StubServer, which setUp restarts before
 * each test. A first launch leads from the dashboard to AuthActivity and the public offer. Nine
 * typed digits request one code, and four code fields either log in or show an error.
 * UsernameActivity saves only a non-empty name. ProfileData renames the user, shows the offer,
 * uploads a scaled avatar and logs out. Results are read back from the server through profile(),
 * so a check covers both the screen and what was sent. waitUntil is used for network results, and
 * idle() only runs main-looper tasks.
 */
package sapphire.player

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.vicmikhailau.maskededittext.MaskedEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sapphire.player.generals.App
import sapphire.player.generals.Prefs
import sapphire.player.generals.prefs
import sapphire.player.model.user.UserProfile
import sapphire.player.screens.auth.AuthActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.offer.PublicOfferDialogFragment
import sapphire.player.screens.user_data.user_profile.ProfileData
import sapphire.player.screens.username.UsernameActivity
import sapphire.player.screens.username.UsernameViewModel
import sapphire.player.ui.started
import sapphire.player.ui.texts
import sapphire.player.ui.waitUntil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.net.URL
import java.security.Permission
import java.time.Duration
import javax.imageio.ImageIO

/** Login by phone code, public offer, name, profile and avatar, logout. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @Before
    fun setUp() {
        StubServer.start()
        // Every test begins as a first launch unless it clears the flag, as the profile test does.
        prefs.isFirstLaunch = true
    }

    @Test
    fun firstLaunchOpensAuthWithOfferUntilAccepted() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { dashboard.findViewById<View>(R.id.authButton)?.isShown == true }
        val auth = Robolectric.buildActivity(AuthActivity::class.java, started(AuthActivity::class.java)).setup().get()
        dashboard.findViewById<View>(R.id.authButton).performClick()
        started(AuthActivity::class.java)
        // single() fails unless exactly one offer dialog is shown.
        val offer = auth.supportFragmentManager.fragments.filterIsInstance<PublicOfferDialogFragment>().single()
        val web = offer.requireView().findViewById<WebView>(R.id.webview)
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        assertEquals(App.networkComponent.retrofit().baseUrl().resolve("/terms").toString(), shadowOf(web).lastLoadedUrl)
        assertFalse(App.prefs.publicOfferAccepted)
        offer.requireView().findViewById<Button>(R.id.button).performClick()
        // Lets the accept click's pref write and dialog dismissal run.
        idle()
        assertTrue(App.prefs.publicOfferAccepted)
        assertTrue(auth.supportFragmentManager.fragments.none { it is PublicOfferDialogFragment })
        // A freshly built AuthActivity must not show the offer once it has been accepted.
        val again = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertTrue(again.supportFragmentManager.fragments.none { it is PublicOfferDialogFragment })
    }

    @Test
    fun phoneCodeLoginOfNewUserAsksForName() {
        val a = auth()
        // The stand-in logs each code it sends: typing the ninth digit sends one, not one per watcher call.
        val out = System.out
        val log = ByteArrayOutputStream()
        // Autoflush is on, so each printed line reaches the buffer before System.out is restored.
        System.setOut(PrintStream(log, true))
        try {
            typeNumber(a, "907770001")
            // The pause gives any duplicate code request time to arrive, so the count below would
            // catch it.
            Thread.sleep(300)
        } finally {
            // Restored in finally, so a failure while typing does not leave later output going
            // into the buffer.
            System.setOut(out)
        }
        // The server sees prefix 998 followed by the nine typed digits.
        assertEquals(1, Regex("SMS to 998907770001").findAll(log.toString()).count())
        // The code has four digits, one per field.
        val code = StubServer.lastCode("998907770001")
        val fields = codeFields(a)
        fields[0].setText(code.substring(0, 1))
        // Each filled field must move focus to the next; the fourth one takes the rest of the code
        // and submits.
        assertTrue(fields[1].isFocused)
        fields[1].setText(code.substring(1, 2))
        assertTrue(fields[2].isFocused)
        fields[2].setText(code.substring(2, 3))
        assertTrue(fields[3].isFocused)
        fields[3].setText(code.substring(3))
        waitUntil { a.isFinishing }
        started(UsernameActivity::class.java)
        // A new user has no name yet, so login ends in UsernameActivity.
        assertNull(profile()!!.name)
    }

    @Test
    fun wrongCodeShowsServerMessageAndNumberEditStartsOver() {
        val a = auth()
        typeNumber(a, "901112233")
        val code = StubServer.lastCode("998901112233")
        // Adding 1 modulo 10000 and padding to four digits always gives a different code: 9999
        // becomes 0000, and 0042 becomes 0043.
        val wrong = ((code.toInt() + 1) % 10000).toString().padStart(4, '0')
        codeFields(a).forEachIndexed { i, f -> f.setText(wrong.substring(i, i + 1)) }
        waitUntil { a.findViewById<TextView>(R.id.codeErrorText).text == "Неверный код" }
        // A wrong code keeps the screen open.
        assertFalse(a.isFinishing)
        // One digit less clears the codes and the error and hides the code fields; the ninth digit asks anew.
        val number = a.findViewById<MaskedEditText>(R.id.number)
        // Deleting the last digit leaves eight, one short of a full number.
        number.setText(number.unMaskedText!!.dropLast(1))
        idle()
        assertEquals("", a.findViewById<TextView>(R.id.codeErrorText).text.toString())
        assertTrue(codeFields(a).all { it.text.isEmpty() })
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.secondPlate).visibility)
        // The test waits until the field accepts input again before typing.
        waitUntil { number.isEnabled }
        // Restoring the ninth digit requests a fresh code for the same number, so the earlier code
        // is read again below.
        typeNumber(a, "3")
        val again = StubServer.lastCode("998901112233")
        codeFields(a).forEachIndexed { i, f -> f.setText(again.substring(i, i + 1)) }
        waitUntil { a.isFinishing }
        started(DashboardActivity::class.java)
        // This number already has a name on StubServer, so login goes to the dashboard instead of
        // the name screen.
        assertEquals("Алиса", profile()!!.name)
    }

    @Test
    fun transportErrorShowsUnderNumber() {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("sapphire.api.url", "http://localhost:$port/api/")
        try {
            val a = auth()
            // All nine digits are set at once here, unlike typeNumber.
            a.findViewById<MaskedEditText>(R.id.number).setText("907770009")
            waitUntil { a.findViewById<TextView>(R.id.numberErrorText).text.isNotEmpty() }
            assertEquals("Ошибка соединения", a.findViewById<TextView>(R.id.numberErrorText).text)
            assertEquals("", a.findViewById<TextView>(R.id.codeErrorText).text.toString())
            assertTrue(a.findViewById<View>(R.id.number).isEnabled)
        } finally {
            // Restarted in finally, so later tests get a reachable server even if this one fails.
            StubServer.start()
        }
    }

    @Test
    fun usernameSavesNameButNotAnEmptyOne() {
        StubServer.login("998907770002")
        val a = Robolectric.buildActivity(UsernameActivity::class.java).setup().get()
        // Clicking with an empty name must show the enter_name text.
        a.findViewById<View>(R.id.button).performClick()
        idle()
        assertTrue(texts(a.window.decorView).contains(a.getString(R.string.enter_name)))
        // The sleep and second idle give a request sent by mistake time to fill profileLiveData
        // before it is checked for null.
        Thread.sleep(300)
        idle()
        assertNull(ViewModelProvider(a)[UsernameViewModel::class.java].profileLiveData.value)
        a.findViewById<EditText>(R.id.username).setText("Дина")
        a.findViewById<View>(R.id.button).performClick()
        waitUntil { a.isFinishing }
        started(DashboardActivity::class.java)
        assertEquals("Дина", profile()!!.name)
    }

    @Test
    fun profileRenamesShowsTermsSendsAvatarAndLogsOut() {
        StubServer.login("998907770003")
        // Not a first launch, so the dashboard is expected to show the user avatar.
        prefs.isFirstLaunch = false
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { dashboard.findViewById<View>(R.id.userAvatar)?.isShown == true }
        dashboard.findViewById<View>(R.id.userAvatar).performClick()
        val p = Robolectric.buildActivity(ProfileData::class.java, started(ProfileData::class.java)).setup().get()
        // The phone number is shown with a leading +.
        assertEquals("+998907770003", p.findViewById<TextView>(R.id.userPhone).text)

        p.findViewById<View>(R.id.nameTab).performClick()
        // The rename goes through UsernameActivity for a result. The test builds that activity
        // itself and hands its result back to ProfileData by hand.
        val rename = shadowOf(p).nextStartedActivityForResult.intent
        val u = Robolectric.buildActivity(UsernameActivity::class.java, rename).setup().get()
        u.findViewById<EditText>(R.id.username).setText("Глеб")
        u.findViewById<View>(R.id.button).performClick()
        waitUntil { u.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(u).resultCode)
        shadowOf(p).receiveResult(rename, shadowOf(u).resultCode, shadowOf(u).resultIntent)
        assertEquals("Глеб", p.findViewById<TextView>(R.id.userName).text)
        assertEquals("Глеб", profile()!!.name)

        p.findViewById<View>(R.id.button).performClick()
        idle()
        val offer = p.supportFragmentManager.fragments.filterIsInstance<PublicOfferDialogFragment>().single()
        // Opened from the profile, the offer button shows a close label instead of an accept
        // action.
        assertEquals("Закрыть", offer.requireView().findViewById<Button>(R.id.button).text)
        offer.dismiss()

        // The chooser opens once both permissions are granted; a 3000x2000 picture goes up as a 1920x1280 PNG.
        p.findViewById<View>(R.id.userImage).performClick()
        idle()
        val asked = shadowOf(p).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toSet())
        // Both permissions are granted in the shadow application, and the result callback is then
        // called directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        val chooser = shadowOf(p).nextStartedActivityForResult
        val picture = File.createTempFile("picture", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", picture)
        // The chooser result carries a file Uri pointing at the temporary picture.
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil { profile()!!.image != null && p.findViewById<ImageView>(R.id.userImage).drawable != null }
        // Reads the uploaded image back from the URL the profile now holds.
        val sent = ImageIO.read(URL(profile()!!.image))
        // 3000×2000 is scaled by 1920 / 3000 = 0.64, so the height becomes 1280.
        assertEquals(1920 to 1280, sent.width to sent.height)

        p.findViewById<View>(R.id.logout).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(prefs.token)
        val security = System.getSecurityManager()
        // This security manager allows everything except exit, which it turns into an exception.
        // The app's process exit can then be seen without ending the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // Running 300 ms of main-looper time lets a delayed exit happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            fail("the app did not end its process")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            // Restored in finally, so later tests keep the normal security manager.
            System.setSecurityManager(security)
        }
        val restart = started(DashboardActivity::class.java)
        // The restart must clear the old task and begin a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun resizeBitmapCapsTheLongerSideAt1920() {
        // resizeBitmap is private, so it is reached by reflection.
        val resize = ProfileData::class.java.getDeclaredMethod("resizeBitmap", Bitmap::class.java, Int::class.java)
            .apply { isAccessible = true }
        val p = Robolectric.buildActivity(ProfileData::class.java).get()
        fun size(w: Int, h: Int) = (resize.invoke(p, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 1920) as Bitmap)
            .let { it.width to it.height }
        // The longer side becomes 1920: 4000 is scaled by 0.48, so 3000 becomes 1440; 4000×1000
        // likewise gives 1920×480.
        assertEquals(1440 to 1920, size(3000, 4000))
        assertEquals(1920 to 1920, size(4000, 4000))
        assertEquals(1920 to 480, size(4000, 1000))
        val small = Bitmap.createBitmap(1920, 1000, Bitmap.Config.ARGB_8888)
        // A bitmap already within the limit comes back as the same object.
        assertSame(small, resize.invoke(p, small, 1920))
    }

    @Test
    fun prefsFallBackWhenUnset() {
        val p = Prefs(RuntimeEnvironment.getApplication())
        // lang falls back to ru both when never set and when stored as null.
        assertEquals("ru", p.lang)
        p.prefs.edit().putString("lang", null).commit()
        assertEquals("ru", p.lang)
        assertEquals("", p.device)
        assertTrue(p.isFirstLaunch)
        assertNull(p.getUserProfile())
        p.sendMovieProgressPeriod = 2
        // A period below 5 reads back as 5, while 30 is kept.
        assertEquals(5, p.sendMovieProgressPeriod)
        p.sendMovieProgressPeriod = 30
        assertEquals(30, p.sendMovieProgressPeriod)
        p.token = "t"
        p.removeToken()
        // removeToken leaves the token null.
        assertNull(p.token)
        p.setUserProfile(UserProfile(1, "998", "Имя", null))
        assertEquals("Имя", p.getUserProfile()!!.name)
    }

    private fun auth(): AuthActivity {
        // Accepting the offer first keeps its dialog from opening over the number field.
        App.prefs.publicOfferAccepted = true
        return Robolectric.buildActivity(AuthActivity::class.java).setup().get()
    }

    /** Types digit by digit, as a keyboard does, and waits for the code fields. */
    private fun typeNumber(a: AuthActivity, digits: String) {
        val number = a.findViewById<MaskedEditText>(R.id.number)
        // Appending one character at a time fires the text watcher once per digit, as keyboard
        // typing does.
        digits.forEach { number.text!!.append(it) }
        waitUntil { a.findViewById<View>(R.id.secondPlate).isShown }
    }

    /**
     * The four code fields in entry order.
     */
    private fun codeFields(a: Activity) = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4).map { a.findViewById<EditText>(it) }

    /**
     * Blocks on the network service, so the asserts see what the server stored rather than the
     * screen.
     */
    private fun profile(): UserProfile? = App.networkComponent.networkService().loadUserProfile().blockingFirst().data?.profile

    /**
     * Runs only tasks already queued on the main looper; it does not wait for network threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
