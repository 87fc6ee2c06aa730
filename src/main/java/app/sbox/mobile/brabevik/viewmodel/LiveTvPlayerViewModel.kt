/*
 * Holds the state of a live TV player screen: the selected channel and group, the filtered channel
 * list, search text, orientation, and loading and dialog flags. Compose reads this state.
 * playChannel turns a channel's JSON into one playable entry on the IO dispatcher, calling a
 * stream fetch for virtual entries. It then puts a new player into playerView on the main thread
 * and passes the entry to MediaPlayerManager. The player listener sets isLoading and the error
 * message from playback state. loadChannels rebuilds channels from ChannelDataManager's per-genre
 * map, filtered by searchText, and requestUnlock puts an action behind PinManager's PIN dialog.
 */
package app.sbox.mobile.brabevik.viewmodel

import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.mobile.brabevik.SboxApplication
import app.sbox.mobile.maxontv.R
import com.google.android.exoplayer2.DeviceInfo
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.video.VideoSize
import com.sbox.leanback.exoplayer.ui.SboxPlayerView
import core.AppConfig
import app.player.MediaPlayerManager
import data.PagingChannel
import handler.PinFailureHandler
import handler.PinSuccessHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import manager.ChannelDataManager
import org.json.JSONObject
import paging.ContentRepository
import pin.PinManager
import java.util.Date
import java.util.HashMap
import viewmodel.EpgUpdater

/**
 * Writing the mutableStateOf and mutableStateListOf fields triggers recomposition of readers; the
 * plain var fields do not.
 */
class LiveTvPlayerViewModel(
    val repository: ContentRepository
) : ViewModel() {

    /**
     * Must be set before playChannel reaches its main-thread step. Setup dereferences it with !!,
     * and any exception there is caught and ignored.
     */
    var playerView: SboxPlayerView? = null
    var isChannelChanged = false
    var isGroupChanged = false
    var playerContainer: ViewGroup? = null

    var mainListState: LazyListState? = null
    var groupListState: LazyListState? = null
    var channelListState: LazyListState? = null

    /**
     * loadChannels compares this with ==. JSONObject does not override equals, so a match needs
     * the very instance held in the genre list.
     */
    var channel = mutableStateOf(JSONObject())
    var selectedGroup = mutableStateOf(JSONObject())
    var groups = mutableStateListOf<JSONObject>()
    var groupMap = HashMap<String, JSONObject>()
    var playerContents = mutableStateOf(JSONObject())
    var channels = mutableStateListOf<JSONObject>()
    var liveContents = mutableStateOf(JSONObject())
    var orientation = mutableStateOf(Orientation.Portrait)
    var searchText = mutableStateOf("")
    var searchedText = mutableStateOf("")
    var pendingSearchText = mutableStateOf("")
    var showChannelList = mutableStateOf(false)
    val isLoading = mutableStateOf(false)
    var currentTime = mutableStateOf(Date().time)
    var showDialog = mutableStateOf(false)
    var volume = mutableStateOf(0f)
    var playerModifier = mutableStateOf(Modifier.fillMaxSize())

    companion object {
        // Lives in the companion object, so every instance shares one value.
        var pendingChannel = JSONObject()
        // Shows the PIN dialog unless the stored pin mode allows playback straight away. onUnlock
        // runs at once when no PIN is needed, or after a correct PIN; the dialog closes itself on cancel.
        fun requestUnlock(model: LiveTvPlayerViewModel, onUnlock: () -> Unit, onCancel: () -> Unit) {
            val settings = AppConfig.instance.getPinSettings()
            // A missing, null or unreadable pinMode becomes "everyone", which falls through to the
            // dialog branch.
            val pinMode = try { if (!settings.isNull("pinMode")) settings.getString("pinMode") else "everyone" } catch(e: Exception) { "everyone" }
            // ignoreCase is false, so only the exact lowercase "none" skips the PIN; "None" shows
            // the dialog.
            if (pinMode.equals("none", false)) {
                onUnlock()
            } else if (pinMode.equals("once", false) && PinManager.isVerified) {
                onUnlock()
            } else {
                PinManager.pinState.value = false
                model.showDialog.value = true
                PinManager.successHandler = PinSuccessHandler(onUnlock)
                // The failure handler does nothing, so a wrong PIN leaves onUnlock uncalled and
                // the dialog state as it is.
                PinManager.failureHandler = PinFailureHandler {}
            }
        }
    }

    init {
    }

    fun playChannel(contents: JSONObject) {
        // The whole request runs in viewModelScope on IO, so it ends when the view model is
        // cleared. Only the player swap moves to Main.
        viewModelScope.launch(Dispatchers.IO) {
            AppConfig.instance.saveContents(contents)
            // EpgUpdater receives this launch's coroutine scope as well as the view model.
            EpgUpdater.update(this, contents, this@LiveTvPlayerViewModel)
            val url = try { if (!contents.isNull("url")) contents.getString("url") else "" } catch(e: Exception) { "" }
            // url wins over virtual_url. With url "" and virtual_url "v", manifest is "v". With
            // both absent, it is "".
            val manifest = if (url.isNotEmpty()) url else {
                try { if (!contents.isNull("virtual_url")) contents.getString("virtual_url") else "" } catch(e: Exception) { "" }
            }
            val config = AppConfig.instance
            val playUrls = config.getChannels(manifest)
            var play = JSONObject()
            // With no configured entries, a copy of contents (a toString round trip) becomes the
            // only entry. Without a url key, the request ends here.
            if (playUrls.length() == 0) {
                play = JSONObject(contents.toString())
                if (!play.has("url")) return@launch
                playUrls.put(play)
            }
            // Only the first entry is played, whatever its count.
            play = playUrls.getJSONObject(0)
            // A missing or non-boolean isVirtual counts as false.
            val isVirtual = try { play.getBoolean("isVirtual") } catch(e: java.lang.Exception) { false }
            if (isVirtual) {
                val virtualContents = play
                // The result is awaited at once, so the steps stay in order.
                val deferredResult = async(Dispatchers.IO) {
                    AppConfig.instance.fetchStream(virtualContents)
                }
                val result = deferredResult.await()
                // A "urls" array takes precedence, and its first element is used. If neither key
                // is present, play stays the virtual entry and must pass the url check below.
                if (result.has("urls")) {
                    play = result.getJSONArray("urls").getJSONObject(0)
                } else if (result.has("url")) {
                    play = result
                }
            }

            // The current player is left untouched when nothing playable was found.
            if (!play.has("url")) return@launch

            // A val snapshot of play for the main-thread lambda.
            val contentsForPlay = play
            launch(Dispatchers.Main) {
                try {
                    // The old player is detached before a new one is created with this listener,
                    // so each call builds a fresh player.
                    playerView!!.setPlayer(null)
                    playerView!!.setPlayer(MediaPlayerManager.getInstance().createPlayer(true, object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            // Hides the spinner and shows the localized failure text. The catch
                            // covers a null playerView.
                            isLoading.value = false
                            try { playerView!!.setCustomErrorMessage(SboxApplication.instance.getString(R.string.err_msg_play_fail)) } catch(e: Exception) {}
                        }

                        private fun clearError() {
                            try { playerView!!.setCustomErrorMessage(null) } catch(e: Exception) {}
                        }

                        override fun onPlayerErrorChanged(error: PlaybackException?) {}
                        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
                        override fun onCues(cues: MutableList<Cue>) {}
                        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
                        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
                        override fun onIsLoadingChanged(isLoading: Boolean) {}
                        override fun onLoadingChanged(isLoading: Boolean) {}
                        override fun onIsPlayingChanged(isPlaying: Boolean) {}
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
                        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
                        override fun onMetadata(metadata: Metadata) {}
                        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
                        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                        override fun onPlaybackStateChanged(playbackState: Int) {}

                        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
                        override fun onPositionDiscontinuity(
                            oldPosition: Player.PositionInfo,
                            newPosition: Player.PositionInfo,
                            reason: Int
                        ) {}

                        // Buffering shows the spinner and clears any error. Ready and ended hide
                        // it and clear the error. Idle only hides it, so a message set by
                        // onPlayerError stays when a failed player goes idle.
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_IDLE -> {
                                    isLoading.value = false
                                }
                                Player.STATE_BUFFERING -> {
                                    isLoading.value = true
                                    clearError()
                                }
                                Player.STATE_READY, Player.STATE_ENDED -> {
                                    isLoading.value = false
                                    clearError()
                                }
                                else -> {}
                            }
                        }

                        override fun onRenderedFirstFrame() {}
                        override fun onRepeatModeChanged(repeatMode: Int) {}
                        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
                        override fun onSurfaceSizeChanged(width: Int, height: Int) {}
                        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
                        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
                        override fun onTracksChanged(tracks: Tracks) {}

                        override fun onVideoSizeChanged(videoSize: VideoSize) {}
                        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
                    }))
                } catch(e: Exception) {}
                // Runs even if the swap above threw, since that exception is swallowed.
                MediaPlayerManager.getInstance().prepareMedia(contentsForPlay)
            }
        }
    }

    // Returns the position of the selected item within the genre's full channel list
    fun loadChannels(genreId: String): Int {
        // The old list is cleared first, so channels holds only this genre's matches.
        channels.clear()
        // An unknown genreId gives null, and the cast then throws.
        val contentList = ChannelDataManager.getInstance().groupChannelMap[genreId] as ArrayList<JSONObject>
        // Stays 0 if the selected channel is filtered out or absent, which looks the same as a
        // match at the first position.
        var result = 0
        // pos indexes the unfiltered list. For [A, B, C] with A filtered out and C selected, the
        // result is 2, while C sits at index 1 of channels.
        for ((pos, channel) in contentList.withIndex()) {
            // An empty query keeps every channel. Otherwise the shown name must contain the query,
            // ignoring case: query "news" matches the name "BBC News".
            if (searchText.value.isNotEmpty()) {
                val name = try { if (!channel.isNull("name")) channel.getString("name") else "" } catch(e: Exception) { "" }
                if (name.indexOf(searchText.value, ignoreCase = true) == -1) continue
            }
            if (channel == this.channel.value) result = pos
            // Each kept channel object in the shared genre list gets a new PagingChannel on every
            // call.
            channel.put("pagingChannel", PagingChannel())
            channels.add(channel)
        }
        return result
    }

    /**
     * Values for the orientation state, which starts as Portrait.
     */
    enum class Orientation {
        Portrait,
        Landscape,

    }
}
