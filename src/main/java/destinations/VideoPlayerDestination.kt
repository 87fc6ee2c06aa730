/*
 * Plays VOD, events and playlists. On first composition it picks the entry to play from
 * VideoPlayerViewModel.playlistResponse, then plays whatever playContent holds each time it
 * changes. The player layout is inflated once and kept in the view model. Its next and previous
 * buttons call the companion's actions, and leaving the screen reports progress and releases the
 * shared player.
 */
package destinations

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import app.player.MediaPlayerManager
import app.sbox.mobile.brabevik.viewmodel.VideoPlayerViewModel
import app.sbox.mobile.maxontv.R
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import org.json.JSONObject
import paging.ContentRepository

// The player of VOD, events and playlists: plays what VideoPlayerViewModel.playlistResponse hands over.
object VideoPlayerDestination : DirectionDestinationSpec {
    override val baseRoute = "video_player"
    override val route = baseRoute

    @Composable
    override fun DestinationScope<Unit>.Content() {
        VideoPlayerScreen(viewModel { VideoPlayerViewModel(ContentRepository()) })
    }
}

@Composable
fun VideoPlayerScreen(viewModel: VideoPlayerViewModel) {
    LaunchedEffect(Unit) {
        // Seeds playContent only when it is empty, so a surviving view model keeps its current
        // entry. The vod object wins; otherwise the first JSONObject of data.list is used, and if
        // neither exists nothing plays.
        if (viewModel.playContent.value.length() == 0) {
            val response = VideoPlayerViewModel.playlistResponse
            val list = response.optJSONObject("data")?.opt("list") as? List<*>
            viewModel.playContent.value = response.optJSONObject("vod") ?: list?.firstOrNull() as? JSONObject ?: JSONObject()
        }
    }
    // next / previous change playContent, which plays the new entry
    LaunchedEffect(viewModel.playContent.value) {
        // An empty object, as set when nothing was found, is skipped.
        if (viewModel.playContent.value.length() > 0) viewModel.play(viewModel.playContent.value)
    }
    AndroidView(
        factory = { context ->
            viewModel.viewContainer ?: (View.inflate(context, R.layout.player_view, null) as ViewGroup).also {
                viewModel.viewContainer = it
                viewModel.playerView = it.findViewById(R.id.playerView)
                it.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_next)
                    ?.setOnClickListener { VideoPlayerViewModel.nextAction?.invoke() }
                it.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_prev)
                    ?.setOnClickListener { VideoPlayerViewModel.previousAction?.invoke() }
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black)
    )
    DisposableEffect(Unit) {
        onDispose {
            // Runs once when the screen leaves composition: progress is reported first, then the
            // player is released.
            viewModel.reportProgress()
            MediaPlayerManager.getInstance().releasePlayer()
        }
    }
}
