/*
 * Base activity that watches for networks with internet capability from onCreate to onDestroy and
 * turns each change into one of two subclass hooks. Both the available and the lost callbacks
 * start a coroutine that checks reachability by resolving a host name on the IO dispatcher within
 * 5000 ms. A resolved address calls onNetworkAvailable, and anything else calls onNetworkLost.
 * Either hook runs on the main thread.
 */
package sapphire.player.screens.main

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.launch

import java.net.InetAddress

abstract class BaseNetworkCheckActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startConnectionChecking()
    }

    private fun startConnectionChecking() {

        // A null service skips registration without error.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback
        )
    }

    private fun stopConnectionChecking() {

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Created with the activity, before onCreate, so it exists when registration runs. The same
     * instance must be passed to unregisterNetworkCallback.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // ConnectivityManager invokes this off the UI thread. Launching on Main moves the
            // hooks there, and lifecycleScope cancels pending checks once the activity is
            // destroyed.
            lifecycleScope.launch(Dispatchers.Main) {
                if(pingService()) {
                    onNetworkAvailable()
                } else {
                    onNetworkLost()
                }
            }
        }

        // Re-checks reachability; a failed ping reports the loss
        override fun onLost(network: Network) {
            onAvailable(network)
        }

    }

    protected suspend fun pingService() : Boolean {
        return withContext(Dispatchers.IO) {
            try {
                return@withContext withTimeout(5000) {
                    var result = false
                    try {
                        // The host comes from the sapphire.ping.host system property, falling back
                        // to a built-in default.
                        val address= InetAddress.getAllByName(System.getProperty("sapphire.ping.host", "player.service.example"))
                        result = address.isNotEmpty()
                    } catch (e :Exception) {
                        e.printStackTrace()
                    }
                    return@withTimeout result
                }
            } catch (e :Exception) {
                return@withContext false
            }
        }
    }

    abstract fun onNetworkAvailable()

    abstract fun onNetworkLost()

    override fun onDestroy() {
        super.onDestroy()
        stopConnectionChecking()
    }

}
