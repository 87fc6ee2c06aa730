/*
 * Plays one JSON content item in an ExoPlayer-based view. When that item is the same instance as
 * an entry in the shared playlist response, it can also step through that list. play first finds
 * the item's index in playlistResponse and installs next and previous lambdas in the companion
 * object. On the IO dispatcher it then resolves a stream object through AppConfig, using url or
 * virtual_url, a channel lookup and an optional fetch for virtual entries. On Main it sets the
 * previous and next buttons, builds a player with a state listener, prepares the media and seeks
 * to saved progress. The listener drives isLoading, restarts live types after an error or end, and
 * advances the playlist when an item ends, while reportProgress stores position and duration for
 * two content types.
 */
package app.sbox.mobile.brabevik.viewmodel

import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.mobile.brabevik.SboxApplication
import app.sbox.mobile.maxontv.R
import com.sbox.leanback.exoplayer.ui.SboxPlayerView
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import m4.WatchingData
import paging.ContentRepository
import org.json.JSONArray
import org.json.JSONObject
import app.player.MediaPlayerManager
import core.AppConfig
import app.player.WatchProgressStore
import util.JsonUtils

class VideoPlayerViewModel(contentRepository: ContentRepository) : ViewModel() {
    var viewContainer: ViewGroup? = null
    /**
     * Must be set before play reaches its Main step. Every use goes through !! inside a try, so a
     * null view silently skips button, player and seek setup.
     */
    var playerView: SboxPlayerView? = null
    /**
     * The item that reportProgress reads and writes. The next and previous actions replace it with
     * a list entry, while play never assigns it.
     */
    var playContent: MutableState<JSONObject> = mutableStateOf<JSONObject>(JSONObject())
    /**
     * True only while buffering; the idle, ready, ended and error paths all set it back to false.
     */
    val isLoading: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    /**
     * Set to true by the next and previous actions; nothing in this class sets it back to false.
     */
    var isAutoAdvancing: Boolean = false

    companion object {
        /**
         * Reset to false at the start of each play call, and set to true only on Main when the
         * item was found in a non-empty list.
         */
        var isPlaylistActive: Boolean = false
        /**
         * Both actions are replaced by every play call, so they always act on the index and list
         * of the most recent call.
         */
        var previousAction: (() -> Unit)? = null
        var nextAction: (() -> Unit)? = null
        /**
         * play reads data.list from this object and playNextInPlaylist reads its type, so both
         * depend on whatever object was last stored here.
         */
        var playlistResponse: JSONObject = JSONObject()

        fun playNextInPlaylist(): Boolean {
            // The result is true whenever nextAction ran without throwing. That includes the case
            // where the index was already at the end, or contents was not in the list, and nothing
            // changed.
            val content = Companion.playlistResponse
            // A missing, null or non-string type becomes "", which never matches the playlist
            // type.
            val type = try {
                if (!content.isNull("type")) content.getString("type") else ""
            } catch (ex: Exception) {
                ""
            }
            // Both sides are lowercased, so "PLAYLIST" or "playlist" also match.
            if (type.lowercase() == "playList".lowercase()) {
                try {
                    nextAction?.invoke()
                    return true
                } catch (ex: Exception) {
                    return false
                }
            }
            return false
        }
    }

    fun play(contents: JSONObject) {
        // Cleared before the search so a stale true from an earlier item cannot survive if this
        // item is not in the list.
        isPlaylistActive = false;
        var index = -1
        var list: ArrayList<JSONObject>? = null
        try {
            val resp = Companion.playlistResponse
            val `data` = resp.getJSONObject("data")
            // If the stored value is not an ArrayList, the cast throws, the catch swallows it,
            // list stays null and index stays -1.
            val l = `data`["list"] as ArrayList<JSONObject>
            list = l
            for (i in 0 until l.size) {
                val o = l[i]
                // JSONObject does not override equals, so this matches only the same instance
                // taken from the list, not an equal copy.
                if (contents.equals(o)) {
                    index = i
                    break
                }
            }
        } catch (ignore: Exception) {
        }
        // Shared by both actions and by this call's listener. While it is true, an ENDED state
        // does not auto-advance, and READY clears it.
        var isNextPrev = false
        // Both lambdas share the captured index and list, so next and previous move one common
        // position and stop at either end. Contents outside the list (index -1) has no next. If
        // list is null, list!! throws and the catch makes the call a no-op.
        nextAction = {
            try {
                if (index >= 0 && index + 1 < list!!.size) {
                    index = index + 1
                    // Runs before playContent changes, so the position is saved against the
                    // outgoing item.
                    reportProgress();
                    isNextPrev = true;
                    isAutoAdvancing = true;
                    val t = list!![index]
                    playContent.value = t;
                }
            } catch (ignore: Exception) {
            }
        }
        previousAction = {
            try {
                if (index - 1 >= 0) {
                    index = index - 1
                    reportProgress();
                    isNextPrev = true;
                    isAutoAdvancing = true;
                    val t = list!![index]
                    playContent.value = t;
                }
            } catch (ignore: Exception) {
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            val resolver = AppConfig.instance
            // Stored before any URL resolution, so it happens even when the launch below returns
            // early.
            resolver.saveContents(contents)

            var str = ""
            try {
                // url wins; virtual_url is used only when url is missing, null or empty, and if
                // both are missing str stays "".
                str = if (!contents.isNull("url")) contents.getString("url") else ""
            } catch (ignore: Exception) {
            }
            if (str.isEmpty()) {
                try {
                    str =
                        if (!contents.isNull("virtual_url")) contents.getString("virtual_url") else ""
                } catch (ignore: Exception) {
                }
            }
            // With no channels, a copy of contents is used as the stream if it has its own url.
            // Otherwise the coroutine stops and the current player is left untouched.
            val urls: JSONArray = resolver.getChannels(str)

            if (urls.length() == 0) {
                var obj = JSONObject("$contents")
                if (obj.has("url")) {
                    urls.put(obj)
                } else {
                    return@launch
                }
            }
            // Only the first channel entry is ever played.
            var obj = urls.getJSONObject(0)

            // A missing or non-boolean isVirtual counts as a direct stream.
            val isVirtual: Boolean = try {
                obj.getBoolean("isVirtual")
            } catch (ex: Exception) {
                false
            }
            if (isVirtual) {
                // Awaited at once, so this is a plain sequential step inside the IO coroutine.
                val newObj = async(Dispatchers.IO) {
                    return@async resolver.fetchStream(obj)
                }.await()
                // The first entry of urls wins over a top-level url. If neither exists, obj stays
                // the virtual entry and the url check below decides.
                if (newObj.has("urls")) {
                    val newUrls = newObj.getJSONArray("urls")
                    obj = newUrls.getJSONObject(0)
                } else if (newObj.has("url")) {
                    obj = newObj
                }
            }

            // Without a playable url nothing on Main runs, so the view keeps its previous player.
            if (!obj.has("url")) {
                return@launch
            }

            launch(Dispatchers.Main) {
                run playerSetup@{
                    try {
                        // For example, with a list of 3, index 0 hides previous and shows next,
                        // and index 2 shows previous and hides next.
                        if ((list!!.size) > 0 && index != -1) {
                            isPlaylistActive = true
                            playerView!!.setShowPreviousButton((index) > 0)
                            if ((index) < (list!!.size - 1)) {
                                playerView!!.setShowNextButton(true)
                            } else {
                                playerView!!.setShowNextButton(false)
                            }
                        } else {
                            playerView!!.setShowPreviousButton(false)
                            playerView!!.setShowNextButton(false)
                        }
                    } catch (ignore: Exception) {
                        // Reached when list or playerView is null. return@playerSetup leaves only
                        // the run block, so prepareMedia and the seek below still run.
                        try {
                            playerView!!.setShowPreviousButton(false)
                            playerView!!.setShowNextButton(false)
                        } catch (ignore2: Exception) {
                            return@playerSetup
                        }
                    }
                    try {
                        // This check ignores case, while isLiveContent matches exactly. A type
                        // like "Webcast" is passed as live to createPlayer but gets REPEAT_MODE_OFF and no
                        // restart.
                        val isLive: Boolean = {
                            var tp = ""
                            try {
                                if (!contents.isNull("type")) {
                                    tp = contents.getString("type")
                                }
                            } catch (ignore: Exception) {
                            }
                            (tp.equals("webcast", ignoreCase = true)
                                    || tp.equals("19Itv", ignoreCase = true)
                                    || tp.equals("event", ignoreCase = true)
                                    || tp.equals("cocoaEvt", ignoreCase = true))
                        }()

                        // Armed by READY and disarmed before a restart, so an error or end before
                        // the first READY is never retried.
                        var isRetrying = false
                        val listener = object : Player.Listener {
                            override fun onPlayerError(error: PlaybackException) {
                                if (isRetrying && isLiveContent(contents)) {
                                    isRetrying = false
                                    // Restarting calls play again, which rebuilds the actions, the
                                    // listener and the player for the same item.
                                    play(contents)
                                    return
                                }
                                isLoading.value = false
                                try {
                                    playerView!!.setCustomErrorMessage(
                                        SboxApplication.instance.getString(
                                            R.string.err_msg_play_fail
                                        )
                                    )
                                } catch (ignore: Exception) {
                                }
                                // The position is saved even on failure, so a later resume can
                                // start near where playback stopped.
                                reportProgress()
                            }

                            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                when (playbackState) {
                                    // idle
                                    Player.STATE_IDLE -> {
                                        isLoading.value = false
                                    }

                                    // buffering
                                    Player.STATE_BUFFERING -> {
                                        isLoading.value = true
                                        try {
                                            playerView!!.setCustomErrorMessage(null)
                                        } catch (ignore: Exception) {
                                        }
                                    }

                                    // ready
                                    Player.STATE_READY -> {
                                        // Reaching READY arms the one live restart and ends the
                                        // next or previous transition.
                                        isRetrying = true
                                        isNextPrev = false
                                        isLoading.value = false
                                        try {
                                            playerView!!.setCustomErrorMessage(null)
                                        } catch (ignore: Exception) {
                                        }

                                    }

                                    // ended
                                    Player.STATE_ENDED -> {
                                        isLoading.value = false
                                        if (isRetrying && isLiveContent(contents)) {
                                            isRetrying = false;
                                            play(contents);
                                            return;
                                        } else if (!isNextPrev) {
                                            // This only advances when playlistResponse has the
                                            // playList type, and only through the nextAction of
                                            // the latest play call.
                                            playNextInPlaylist()
                                        }
                                        try {
                                            playerView!!.setCustomErrorMessage(null)
                                        } catch (ignore: Exception) {
                                        }
                                        reportProgress();
                                    }
                                }
                            }
                        }

                        // The view drops its old player before the new one is attached.
                        playerView!!.player = null;
                        val newPlayer = MediaPlayerManager.getInstance()
                            .createPlayer(isLive, listener)
                        playerView!!.player = newPlayer;
                        // Live types loop with REPEAT_MODE_ALL; every other type plays once, so
                        // STATE_ENDED can fire.
                        if (isLiveContent(contents)) {
                            playerView!!.player!!.setRepeatMode(Player.REPEAT_MODE_ALL);
                        } else {
                            playerView!!.player!!.setRepeatMode(Player.REPEAT_MODE_OFF);
                        }

                    } catch (ignore: Exception) {
                    }
                }

                // Runs even when player setup failed, as long as a url was resolved.
                MediaPlayerManager.getInstance().prepareMedia(obj)

                try {
                    // The false argument is passed as is. Any missing key or failure here just
                    // skips the resume.
                    val progressInfo = WatchProgressStore.instance().progressFor(contents, false)
                    // Resume only below 97% watched, with p and d both in whole seconds; e.g.
                    // p=300, d=1000 gives 0.3, so seekTo gets 300000. At p=980 the ratio is 0.98 and no
                    // seek happens. With d=0 the double division gives Infinity or NaN, the
                    // comparison is false, and no seek happens.
                    if (((progressInfo.getLong("p"))).toDouble() / (progressInfo.getLong("d")) < 0.97f) {
                        val timeMs: Long = (progressInfo.getLong("p")) * 1000;
                        playerView!!.player!!.seekTo(timeMs);
                    }
                } catch (ex: Exception) {
                }
            }

        }
    }

    // The static actions hold this view model and its player view, so they go with it.
    override fun onCleared() {
        nextAction = null
        previousAction = null
    }

    /**
     * Returns true only for the four exact type strings. The result chooses the restart after an
     * error or end and REPEAT_MODE_ALL.
     */
    fun isLiveContent(contents: JSONObject): Boolean {
        return (JsonUtils.getStringOrDefault(
            contents, "type", null
        )!! == "webcast" || JsonUtils.getStringOrDefault(
            contents,
            "type",
            null
        )!! == "19Itv" || JsonUtils.getStringOrDefault(
            contents,
            "type",
            null
        )!! == "event" || JsonUtils.getStringOrDefault(
            contents,
            "type",
            null
        )!! == "cocoaEvt")
    }

    /**
     * Saves progress only for xtMovie and xtEpisode items; every other type returns. Any
     * exception, such as a null view or player or a missing type, ends the call silently.
     */
    fun reportProgress() {
        try {
            val player = playerView!!.player!!;
            // When the position is 0, nothing is saved.
            if (player.currentPosition == 0L) {
                return
            }
            val type = playContent.value.getString("type").lowercase();
            if (type.equals("xtMovie", ignoreCase = true)) {
                // The movie branch updates the stored progress object, so its other fields are
                // kept.
                val progressInfo =
                    WatchProgressStore.instance()
                        .progressFor(playContent.value, false);
                // The position is cut to whole seconds, then 5 is taken off unless it
                // equals the duration. So 125400 becomes 125 and then 120, and values of 5 or less are kept
                // as they are.
                var pos = (playerView!!.player!!.currentPosition) / 1000;
                if (pos > 5 && playerView!!.player!!.currentPosition != playerView!!.player!!.duration) {
                    pos -= 5
                }
                progressInfo.put("p", pos);
                // The progress fraction is pos over totalSec; for example, 120 over 600 gives 0.2.
                val totalSec = (playerView!!.player!!.duration) / 1000;
                progressInfo.put("d", totalSec);

                // If the item has no WatchingData, or holds something else under that key, a new
                // one is created and stored on the item so later calls reuse it.
                val watchingData = try {
                    playContent.value.get("WatchingData") as WatchingData
                } catch (ex: Exception) {
                    val wd = WatchingData()
                    playContent.value.put("WatchingData", wd)
                    wd
                }
                watchingData.progress.value = pos.toFloat() / totalSec

                // Saved under playContent.value, which may already point to a new item after a
                // next or previous action.
                WatchProgressStore.instance().save(playContent.value, progressInfo);
            } else if (type.equals("xtEpisode", ignoreCase = true)) {
                // Unlike the movie branch, this starts from an empty object holding only p and d.
                val progressInfo = JSONObject();
                var pos = (playerView!!.player!!.currentPosition) / 1000;
                if (pos > 5 && playerView!!.player!!.currentPosition != playerView!!.player!!.duration) {
                    pos -= 5
                }
                progressInfo.put("p", pos);
                val totalSec = playerView!!.player!!.duration / 1000;
                progressInfo.put("d", totalSec);

                val watchingData = try {
                    playContent.value.get("WatchingData") as WatchingData
                } catch (ex: Exception) {
                    val wd = WatchingData()
                    playContent.value.put("WatchingData", wd)
                    wd
                }
                // The float division gives Infinity or NaN when the duration is under one second.
                watchingData.progress.value = pos.toFloat() / totalSec

                WatchProgressStore.instance().save(playContent.value, progressInfo);
            } else {
                return
            }
        } catch (ignore: Exception) {
        }
    }

}
