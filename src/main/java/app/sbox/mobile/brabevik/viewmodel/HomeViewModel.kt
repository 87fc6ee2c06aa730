/*
 * Holds the home screen's state and decides what happens when a JSON content item is opened: it
 * may play the item, toggle a reminder, offer a choice of URLs, show details or do nothing.
 * openContent reads the item's "type" without regard to case. For playable items it wraps the item
 * as a "vod" playlist and hands it over through VideoPlayerViewModel's shared playlistResponse
 * before navigating. For items with several URLs it fills urlOptions and raises hasMultipleUrls
 * instead of navigating, so the UI can offer the choice. getDirectory puts a repository paging
 * flow into a PagingContent stored on the item.
 */
package app.sbox.mobile.brabevik.viewmodel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.cachedIn
import app.sbox.mobile.brabevik.manager.AlarmManager
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import kotlinx.coroutines.launch
import m4.AlramData
import data.PagingContent
import paging.ContentRepository
import org.json.JSONObject
import app.player.TeamInfoStore
import destinations.ContentDetailsDestination
import destinations.VideoPlayerDestination
import util.JsonUtils

class HomeViewModel(
    val contentRepository: ContentRepository
) : ViewModel() {
    var enabled = true
    var visible = true
    /**
     * Only openContent sets this to true, and only after urlOptions has at least one entry.
     * Nothing in this class sets it back to false.
     */
    var hasMultipleUrls = mutableStateOf(false)
    var urlOptions = mutableStateListOf<JSONObject>()
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentList: SnapshotStateList<JSONObject>
    var pendingList = mutableStateListOf<JSONObject>()
    var directoryContent = mutableStateOf(JSONObject())
    var selectedContent = mutableStateOf(JSONObject())
    var pendingItems = mutableStateListOf<JSONObject>()
    var loading = mutableStateOf(false)
    /**
     * Like contentList, this must be assigned before use.
     */
    lateinit var listState: LazyListState
    var hasError = mutableStateOf(false)
    var layoutMode = mutableStateOf(LayoutMode.NONE)

    enum class LayoutMode { NONE, ROW, GRID, WEBCAST }

    fun openContent(navigator: DestinationsNavigator, content: JSONObject) {
        // A missing, null or non-string "type" becomes the empty string. That matches none of the
        // branches below, so the item ends up on the details screen.
        val type = try {
            if (content.isNull("type")) "" else content.getString("type")
        } catch (e: Exception) {
            ""
        }
        val typeLower = type.lowercase()

        // Webcast items go straight to the player with the content object unchanged.
        if (typeLower == "webcast".lowercase() || typeLower == "19itv".lowercase()) {
            val playlistResponse = JSONObject()
            playlistResponse.put("type", "vod")
            playlistResponse.put("vod", content)
            VideoPlayerViewModel.playlistResponse = playlistResponse
            navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
            return
        }

        if (typeLower == "event".lowercase()) {
            try {
                val utc = System.currentTimeMillis()
                // If "startUtcMs" is 0, the item counts as having no start time and plays. For
                // example, with startMs equal to now plus 60000, the reminder toggles and the
                // method returns without playing.
                val startMs = JsonUtils.getLong(content, "startUtcMs")
                // Event not started yet: toggle its reminder instead of playing
                if (startMs != 0L && utc < startMs) {
                    val mgr = AlarmManager
                    if (mgr.getInstance().hasAlarm(content)) {
                        mgr.getInstance().removeAlarm(content)
                    } else {
                        mgr.getInstance().addAlarm(content)
                    }
                    // The AlramData is kept on the JSON object itself. If it is missing or of
                    // another type, a new one is created and stored, so later taps reuse the same
                    // instance.
                    val alramData: AlramData = try {
                        content.get("alramData") as AlramData
                    } catch (e: Exception) {
                        AlramData().also { content.put("alramData", it) }
                    }
                    // Sets the flag from the manager's state after the toggle, so the UI reflects
                    // whether a reminder now exists.
                    alramData.isAlarmSet.value = AlarmManager.getInstance().hasAlarm(content)
                    return
                }
            } catch (ignored: Exception) {
            }

            val playlistResponse = JSONObject()
            playlistResponse.put("type", "vod")
            playlistResponse.put("vod", content)
            VideoPlayerViewModel.playlistResponse = playlistResponse
            navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
            return
        }

        // Runs the same reminder check as "event", then picks a stream from the item's "urls"
        // array.
        if (typeLower == "cocoaevt".lowercase()) {
            try {
                val utc = System.currentTimeMillis()
                val startMs = JsonUtils.getLong(content, "startUtcMs")
                // Event not started yet: toggle its reminder instead of playing
                if (startMs != 0L && utc < startMs) {
                    val mgr = AlarmManager
                    if (mgr.getInstance().hasAlarm(content)) {
                        mgr.getInstance().removeAlarm(content)
                    } else {
                        mgr.getInstance().addAlarm(content)
                    }
                    val alramData: AlramData = try {
                        content.get("alramData") as AlramData
                    } catch (e: Exception) {
                        AlramData().also { content.put("alramData", it) }
                    }
                    alramData.isAlarmSet.value = AlarmManager.getInstance().hasAlarm(content)
                    return
                }
            } catch (ignored: Exception) {
            }

            try {
                val urls = content.getJSONArray("urls")
                when {
                    urls.length() == 1 -> {
                        // The toString round-trip gives a separate copy, so adding "url" leaves
                        // the original item unchanged.
                        val singleUrl = JSONObject(content.toString())
                        singleUrl.put("url", urls.getJSONObject(0).getString("url"))
                        val playlistResponse = JSONObject()
                        playlistResponse.put("type", "vod")
                        playlistResponse.put("vod", singleUrl)
                        VideoPlayerViewModel.playlistResponse = playlistResponse
                        navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
                        return
                    }

                    // Each option is a copy of the item with its own "url" and "label", plus
                    // "icon" when a team is given.
                    urls.length() > 1 -> {
                        urlOptions.clear()
                        for (j in 0 until urls.length()) {
                            try {
                                val urlObj = urls.getJSONObject(j)
                                val urlEntry = JSONObject(content.toString())
                                urlEntry.put("url", urls.getJSONObject(j).getString("url"))
                                urlEntry.put("label", urlObj.getString("label"))
                                val team = try {
                                    if (urlObj.isNull("team")) "" else urlObj.getString("team")
                                } catch (e: Exception) {
                                    ""
                                }
                                if (team.isNotEmpty()) {
                                    // A team code that TeamInfoStore does not know makes
                                    // getJSONObject throw. That entry is then skipped by the catch
                                    // below.
                                    val teamInfo =
                                        TeamInfoStore.getInstance().teams.getJSONObject(team)
                                    val icon = try {
                                        if (teamInfo.isNull("icon")) "" else teamInfo.getString("icon")
                                    } catch (e: Exception) {
                                        ""
                                    }
                                    urlEntry.put("icon", icon)
                                }
                                urlOptions.add(urlEntry)
                            } catch (ignored: Exception) {
                            }
                        }
                        // If every entry failed, no picker is shown. The method still returns
                        // without navigating.
                        if (urlOptions.size > 0) {
                            hasMultipleUrls.value = true
                        }
                        return
                    }
                }
            } catch (ignored: Exception) {
            }

            // Reached when "urls" is missing, is not an array or is empty. The whole item then
            // plays as is.
            val playlistResponse = JSONObject()
            playlistResponse.put("type", "vod")
            playlistResponse.put("vod", content)
            VideoPlayerViewModel.playlistResponse = playlistResponse
            navigator.navigate(VideoPlayerDestination) { launchSingleTop = true }
            return
        }

        // Live items are ignored here.
        if (typeLower == "live".lowercase()) return

        // Any other type, including an empty one, is handed to the details screen through
        // ContentDetailsViewModel's shared cachedDetails field.
        ContentDetailsViewModel.cachedDetails = content
        navigator.navigate(ContentDetailsDestination) { launchSingleTop = true }
    }

    fun getDirectory(content: JSONObject) {
        viewModelScope.launch {
            try {
                // The item's "pagingData" must already hold a PagingContent. Otherwise the cast
                // throws and the call quietly does nothing.
                val paging = content.get("pagingData") as PagingContent
                // cachedIn ties the page cache to this ViewModel's scope, so collectors share the
                // loaded pages until the ViewModel is cleared.
                paging.pagingData.value = contentRepository.getDirectory(content).cachedIn(viewModelScope)
            } catch (ignored: Exception) {
            }
        }
    }
}
