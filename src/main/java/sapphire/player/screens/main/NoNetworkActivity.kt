/*
 * Shown when the dashboard loses its connection. It pings once on creation and, on success,
 * reopens DashboardActivity and finishes itself. Its empty onNetworkLost keeps it on screen while
 * offline.
 */
package sapphire.player.screens.main

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sapphire.player.R

class NoNetworkActivity : BaseNetworkCheckActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.no_network_activity_layout)

        // Runs after the layout is set, so the screen is visible while the ping is pending.
        lifecycleScope.launch(Dispatchers.Main) {
            // Check network connection again
            if (pingService())
                onNetworkAvailable()
        }
    }

    override fun onNetworkAvailable() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    override fun onNetworkLost() {}

}
