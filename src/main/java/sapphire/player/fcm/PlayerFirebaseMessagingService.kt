/*
 * Sends each new Firebase messaging token to the backend. The token is wrapped in FcmDeviceToken
 * and BaseRequestData, then posted through the injected NetworkService.
 */
package sapphire.player.fcm

import com.google.firebase.messaging.FirebaseMessagingService

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import sapphire.player.generals.App
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.network.services.NetworkService

class PlayerFirebaseMessagingService :  FirebaseMessagingService(){

    @Inject
    lateinit var networkService: NetworkService

    override fun onCreate() {
        super.onCreate()
        // Fills networkService from the component that App builds at startup. This must run before
        // onNewToken reads the lateinit field.
        App.networkComponent.inject(this)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The call runs on the IO dispatcher in GlobalScope, so onNewToken returns at once and the
        // request is not tied to the service's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            val data = BaseRequestData(FcmDeviceToken(token))

            networkService.changeDeviceToken(data)
        }
    }

}
