/*
 * Hosts the whole Compose UI. onCreate records itself in the companion's activity and starts
 * loading the channel catalogue on the IO dispatcher unless it is already loaded. It shows the
 * loader until loaded is true and at least one channel exists, then builds the navigation host.
 * Pause and resume are mirrored into SboxApplication.isPaused. The companion lets other code set
 * the orientation while an activity is alive.
 */
package app.sbox.mobile.brabevik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.sbox.mobile.maxontv.R
import com.ramcosta.composedestinations.DestinationsNavHost
import components.LoaderAnimation
import destinations.NavGraphs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import manager.ChannelDataManager

class MainActivity : ComponentActivity() {

    // The navigation host's controller; screens reach it through their DestinationsNavigator
    var navController: NavHostController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        val catalog = ChannelDataManager.getInstance()
        if (!catalog.loaded.value) {
            // load runs off the main thread. loaded is Compose state, so setting it recomposes the
            // content below and swaps the loader for the host.
            lifecycleScope.launch(Dispatchers.IO) { catalog.load() }
        }
        setContent {
            // The Live TV screen needs a channel to start with, so it waits for the catalogue.
            if (catalog.loaded.value && catalog.channelIdMap.length() > 0) {
                DestinationsNavHost(navGraph = NavGraphs.root, navController = rememberNavController().also { navController = it })
            } else {
                LoaderAnimation(rawRes = R.raw.loader)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        SboxApplication.instance.isPaused.value = true
    }

    override fun onResume() {
        super.onResume()
        SboxApplication.instance.isPaused.value = false
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance created
        // before this one is destroyed keeps its slot.
        if (activity === this) activity = null
        super.onDestroy()
    }

    companion object {
        var activity: MainActivity? = null

        fun setScreenOrientation(orientation: Int) {
            // Does nothing while no activity exists. The value is written only when it differs, so
            // the same orientation is not requested again.
            val current = activity ?: return
            if (current.requestedOrientation != orientation) current.requestedOrientation = orientation
        }
    }
}
