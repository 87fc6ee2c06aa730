/*
 * Declares the navigation graph. Live TV is the start route, and the root graph maps its three
 * destinations by their route strings so the host can look them up.
 */
package destinations

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import app.brabevik.splash.LiveTvPlayer
import app.sbox.mobile.brabevik.viewmodel.LiveTvPlayerViewModel
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.DestinationSpec
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import com.ramcosta.composedestinations.spec.NavGraphSpec
import com.ramcosta.composedestinations.spec.Route
import paging.ContentRepository

// The start screen
object LiveTvDestination : DirectionDestinationSpec {
    override val baseRoute = "live_tv"
    override val route = baseRoute

    @Composable
    override fun DestinationScope<Unit>.Content() {
        // The view model, with its new ContentRepository, is built only when none exists yet for
        // this back-stack entry.
        LiveTvPlayer(destinationsNavigator, viewModel { LiveTvPlayerViewModel(ContentRepository()) })
    }
}

object NavGraphs {
    val root = object : NavGraphSpec {
        override val route = "root"
        override val startRoute: Route = LiveTvDestination
        override val destinationsByRoute: Map<String, DestinationSpec<*>> =
            listOf(LiveTvDestination, VideoPlayerDestination, ContentDetailsDestination).associateBy { it.route }
    }
}
