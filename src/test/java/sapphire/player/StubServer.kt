package sapphire.player

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.retrofit.auth.ConfirmCodeRequestData
import sapphire.player.model.retrofit.auth.SendNumberRequestData
import sapphire.player.model.retrofit.base.BaseRequestData

/**
 * The backend stand-in (stubs/backend), started once per test JVM. It is loaded by the system class
 * loader, outside Robolectric's sandbox, and the app is pointed at it through the settings that
 * NetWorkModule and BaseNetworkCheckActivity read.
 */
object StubServer {
    private val backend: Any by lazy {
        ClassLoader.getSystemClassLoader().loadClass("backend.Backend")
            .getMethod("start", Int::class.java, Int::class.java).invoke(null, 0, 0)!!
    }

    /**
     * Also creates the manifest's Firebase provider, as Android does at start and Robolectric does not,
     * and empties the prefs: the top-level `prefs` keeps the first test's Prefs for the JVM. Tests start
     * past the first launch unless they set it back.
     */
    fun start() {
        val apiUrl = backend.javaClass.getMethod("apiUrl").invoke(backend) as String
        System.setProperty("sapphire.api.url", apiUrl)
        System.setProperty("sapphire.ping.host", "localhost")
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        }
        prefs.prefs.edit().clear().commit()
        prefs.isFirstLaunch = false
    }

    /**
     * Logs in through the app's own NetworkService (auth/code, then auth/confirm with the code the
     * stand-in "sent"), stores the token as AuthPresenter does, and returns it.
     */
    fun login(phone: String = "998901112233"): String {
        val service = App.networkComponent.networkService()
        val hash = service.sendNumber(BaseRequestData(SendNumberRequestData(phone, "android"))).blockingFirst().data!!.hash!!
        val token = service.sendCode(BaseRequestData(ConfirmCodeRequestData(lastCode(phone), hash)))
            .blockingFirst().data!!.auth_token!!
        prefs.token = token
        return token
    }

    /** After [skip] more calls of [endpoint] succeed, the next one fails with status 500. */
    fun failAfter(endpoint: String, skip: Int = 0) {
        backend.javaClass.getMethod("failAfter", String::class.java, Int::class.java).invoke(backend, endpoint, skip)
    }

    fun lastCode(phone: String): String = backend.javaClass.getMethod("lastCode", String::class.java).invoke(backend, phone) as String

    fun deviceToken(phone: String): String? = backend.javaClass.getMethod("deviceToken", String::class.java).invoke(backend, phone) as String?
}
