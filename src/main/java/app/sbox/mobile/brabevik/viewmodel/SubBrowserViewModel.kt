/*
 * Routes a tapped content item by its lowercased "type". Events, webcasts and 19itv items are
 * wrapped as a vod playlist for the video player, cocoaevt and live items are ignored, and every
 * other type opens the details screen. Both hand-offs go through static fields on the target view
 * models. loadDirectory fills a PagingContent holder taken from the JSON with a pager from the
 * repository.
 */
package app.sbox.mobile.brabevik.viewmodel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.cachedIn

import data.PagingContent

import destinations.ContentDetailsDestination
import destinations.VideoPlayerDestination

import kotlinx.coroutines.launch

import java.util.Locale

import com.ramcosta.composedestinations.navigation.DestinationsNavigator

import org.json.JSONObject

import paging.ContentRepository

@Suppress("unused", "UNUSED_PARAMETER")
class SubBrowserViewModel(val repository: ContentRepository): ViewModel() {
    companion object { private var emptyJson: JSONObject = JSONObject() }

    /*
     ------------------------------------------------------------------------------------
        VARIABLES
     ------------------------------------------------------------------------------------
     */
    enum class LayoutMode { NONE, ROW, GRID }

    // State for the data receiver
    var listState: LazyListState? = null
    var contentState = mutableStateOf(JSONObject())
    var contentUpdates = SnapshotStateList<JSONObject>()
    var detailsState = mutableStateOf(JSONObject())
    var detailsUpdates = SnapshotStateList<JSONObject>()
    var isBusy = mutableStateOf(false)
    var layoutMode = mutableStateOf(LayoutMode.NONE)
    /**
     * isEnabled and isVisible are plain fields, so changing them triggers no recomposition, unlike
     * the mutableStateOf fields above.
     */
    var isEnabled = true
    var isVisible = true


    /*
     ------------------------------------------------------------------------------------
        PUBLIC METHODS
     ------------------------------------------------------------------------------------
     */
    fun openContent(navigator: DestinationsNavigator, content: JSONObject){
        // A missing, null or unreadable "type" becomes an empty string, which falls through to the
        // else branch and opens the details screen.
        val type = try { if (!content.isNull("type")) content.getString("type") else "" } catch (e: Exception) { "" }
        val sTYPE = type.lowercase(Locale.ROOT)
        // The ROOT-locale lowercase makes matching case-insensitive, so "LIVE" also lands in the
        // branch that does nothing.
        when (sTYPE) {
            "cocoaevt", "live" -> {}
            "event" -> {
                // Events that have not started yet are not opened
                try {
                    val currentTime = System.currentTimeMillis()
                    // A missing or unreadable startUtcMs counts as 0, meaning no start time, so
                    // the event opens; if startMs is one minute ahead of now, the method returns
                    // without navigating.
                    val startMs = try { content.getLong("startUtcMs") } catch (_: Exception) { 0L }
                    if (startMs != 0L && currentTime < startMs) return
                }catch (_: Exception) {}

                // The item is wrapped as {type: vod, vod: content} and passed through the static
                // playlistResponse, because the navigate call carries no arguments.
                val json = JSONObject()
                json.put("type", "vod")
                json.put("vod", content)
                VideoPlayerViewModel.playlistResponse = json
                navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
            }
            "webcast", "19itv" -> {
                val json = JSONObject()
                json.put("type", "vod")
                json.put("vod", content)
                VideoPlayerViewModel.playlistResponse = json
                navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
            }
            else -> {
                // launchSingleTop stops a second copy of the destination from being stacked when
                // it is already on top.
                ContentDetailsViewModel.cachedDetails = content
                navigator.navigate(ContentDetailsDestination){ launchSingleTop = true }
            }
        }

    }


    // Reads the pagingData holder from the incoming JSON and fills it
    fun loadDirectory(content: JSONObject) {
        viewModelScope.launch {
            // If "pagingData" is absent or is not a PagingContent, or the repository call throws,
            // the exception is swallowed and the holder keeps its previous value.
            try {
                // 1. Unpack our custom data class from the JSON object
                val pagingContainer = content.get("pagingData") as PagingContent

                // 2. Request the directory data from the repository
                val pager = repository.getDirectory(content)

                // 3. Store it in the holder, bound to viewModelScope
                pagingContainer.pagingData.value = pager.cachedIn(viewModelScope)

            } catch (e: Exception) {
            }
        }
    }

}
