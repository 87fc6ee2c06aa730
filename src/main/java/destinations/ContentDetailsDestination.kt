/*
 * Renders the item stored in ContentDetailsViewModel.cachedDetails. The screen loads that item
 * into the view model, shows its name and the text fields of the fetched info, and embeds an
 * inflated player view. It then lists the seasons with their entries. Leaving the screen releases
 * the shared media player.
 */
package destinations

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import app.player.MediaPlayerManager
import app.sbox.mobile.brabevik.viewmodel.ContentDetailsViewModel
import app.sbox.mobile.maxontv.R
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import theme.BackgroundColor
import theme.TextColor

// The details of ContentDetailsViewModel.cachedDetails: its movie info, trailer and seasons.
object ContentDetailsDestination : DirectionDestinationSpec {
    override val baseRoute = "content_details"
    override val route = baseRoute

    @Composable
    override fun DestinationScope<Unit>.Content() {
        // viewModel ties the instance to the back-stack entry, so recompositions reuse it instead
        // of creating a new one.
        ContentDetailsScreen(viewModel { ContentDetailsViewModel() })
    }
}

@Composable
fun ContentDetailsScreen(viewModel: ContentDetailsViewModel) {
    val item = ContentDetailsViewModel.cachedDetails
    // Keyed on the item, so the load runs again only if cachedDetails holds a different object at
    // recomposition.
    LaunchedEffect(item) { viewModel.load(item) }
    DisposableEffect(Unit) { onDispose { MediaPlayerManager.getInstance().releasePlayer() } }
    Column(modifier = Modifier.fillMaxSize().background(BackgroundColor).verticalScroll(rememberScrollState()).padding(10.dp)) {
        Text(text = item.optString("name"), color = TextColor, fontWeight = FontWeight.Bold)
        // Reading mediaInfo here recomposes this block when load publishes the fetched info. Keys
        // the info lacks are skipped.
        val info = viewModel.mediaInfo.value
        for (key in listOf("plot", "genres", "year", "director", "actor")) {
            if (info.has(key)) Text(text = info.optString(key), color = TextColor)
        }
        AndroidView(
            factory = { context ->
                View.inflate(context, R.layout.player_view, null).also { viewModel.playerView = it.findViewById(R.id.playerView) }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        )
        for (season in viewModel.seasons) {
            Text(text = season.optString("name"), color = TextColor, fontWeight = FontWeight.Bold)
            // list is read as a Kotlin List, not a JSONArray. Entries that are not JSONObjects
            // show as empty text.
            for (entry in season.opt("list") as? List<*> ?: emptyList<Any>()) {
                Text(text = (entry as? org.json.JSONObject)?.optString("name") ?: "", color = TextColor)
            }
        }
    }
}
