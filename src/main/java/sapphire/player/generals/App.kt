/*
 * Sets up process-wide state when the application starts. It stores the context, a Prefs instance
 * and the Dagger NetworkComponent in companion fields, enables Firebase Analytics and logs an
 * app-open event. It then activates AppMetrica and installs a Timber tree that drops every log
 * call. Other classes read these fields through the companion, so they must not be read before
 * onCreate has run.
 */
package sapphire.player.generals

import android.content.Context

import androidx.core.os.bundleOf
import androidx.multidex.MultiDexApplication

import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import sapphire.player.R
import sapphire.player.dagger.AppModule
import sapphire.player.dagger.DaggerNetworkComponent
import sapphire.player.dagger.NetworkComponent

import timber.log.Timber

/**
 * Resolves App.prefs on first access and keeps that instance. Reading it before App.onCreate
 * throws, because the lateinit field is not yet set.
 */
val prefs: Prefs by lazy { App.prefs }

class App : MultiDexApplication() {


    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        prefs = Prefs(applicationContext)

        val appModule = AppModule(this)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundleOf())

        // PlayerFirebaseMessagingService injects itself from this component.
        networkComponent = DaggerNetworkComponent.builder()
            .appModule(appModule)
            .build()

        initYandexMetrika()
        Timber.plant(ReleaseTree())
    }

    /**
     * The API key comes from a string resource.
     */
    private fun initYandexMetrika(){
        val config = YandexMetricaConfig
            .newConfigBuilder(getString(R.string.appmetrica_api_key))
            .build()
        YandexMetrica.activate(this, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    // Discards all log output.
    inner class ReleaseTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        }
    }

    /**
     * Assigned in onCreate. Any earlier read throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var prefs: Prefs
        lateinit var networkComponent: NetworkComponent
        lateinit var context: Context
    }
}
