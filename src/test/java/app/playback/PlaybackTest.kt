/*
 * Plays content objects through the app's player against the local provider server, then checks
 * what reaches the server and the player. The checks cover request headers and cookies, the stream
 * type chosen for each source, playlist buttons, resumed progress, virtual urls and stored
 * progress. Each test hands a JSON content object to prepare or to a view model's play. It then
 * polls with waitFor until the server's request log or the player's state shows the expected
 * result. AppTest clears the request log before each test, so requestsTo sees only this test's
 * traffic.
 */
package app.playback

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.player.MediaPlayerManager
import app.player.WatchProgressStore
import app.sbox.mobile.brabevik.MainActivity
import app.sbox.mobile.brabevik.viewmodel.VideoPlayerViewModel
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.ui.R as ExoR
import com.sbox.leanback.exoplayer.ui.SboxPlayerView
import destinations.VideoPlayerDestination
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import paging.ContentRepository
import server.LocalProviderServer
import server.LocalProviderServer.requestsTo
import storage.CacheHolder
import support.AppTest

class PlaybackTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Content urls are built on this base, so every fetch the player makes lands in the local
     * server's request log.
     */
    private val base = LocalProviderServer.baseUrl

    /**
     * Creates a player with a listener that reacts to nothing, then passes the content object on
     * as it is; tests that call this twice go through createPlayer again for the second media.
     */
    private fun prepare(contents: JSONObject) {
        MediaPlayerManager.getInstance().createPlayer(true, object : Player.Listener {})
        MediaPlayerManager.getInstance().prepareMedia(contents)
    }

    /**
     * Takes the first request logged for path and matches the header name ignoring case. It gives
     * null when that request lacks the header, and first() throws when no request to path was
     * logged.
     */
    private fun header(path: String, name: String) =
        requestsTo(path).first().headers.entries.firstOrNull { it.key.equals(name, true) }?.value

    /**
     * For example, movie(501) points at movie/demo/demo-pass/501.mp4 on the local server, and the
     * tests match requests on the 501.mp4 ending.
     */
    private fun movie(id: Int) = JSONObject().put("type", "xtMovie").put("id", "$id").put("url", "${base}movie/demo/demo-pass/$id.mp4")

    @Test
    fun hlsRequestsCarryTheGivenHeadersAndTheSettingsCookie() {
        // Headers ride after the pipe, URL-encoded, next to a separate headers object; the Referer
        // value http%3A%2F%2Fref.example must reach the server decoded.
        prepare(JSONObject().put("url", "${base}live/demo/demo-pass/101.m3u8|Referer=http%3A%2F%2Fref.example&User-Agent=UA-Test")
            .put("headers", JSONObject().put("X-Token", "tok").put("Cookie", "a=1")))
        // A segment is fetched only after its playlist, so once segment0.ts shows up the playlist
        // request can be inspected.
        waitFor { requestsTo("/media/segment0.ts").isNotEmpty() }
        assertEquals("http://ref.example", header("/101.m3u8", "Referer"))
        assertEquals("tok", header("/101.m3u8", "X-Token"))
        assertEquals("UA-Test", header("/101.m3u8", "User-Agent"))
        // The given cookie a=1 is kept and the settings cookie cot_pc=pc-demo follows after "; ".
        assertEquals("a=1; cot_pc=pc-demo", header("/101.m3u8", "Cookie"))
    }

    @Test
    fun isHlsPlaysAnyUrlAsHlsAndMpdAsDash() {
        // The url has no .m3u8 ending, so only the isHls flag can make it HLS; the second prepare
        // relies on the .mpd ending alone to get DASH.
        prepare(JSONObject().put("url", "${base}media/live-feed").put("isHls", true))
        waitFor { MediaPlayerManager.getInstance().player!!.currentManifest is HlsManifest }
        prepare(JSONObject().put("url", "${base}media/show.mpd"))
        waitFor { MediaPlayerManager.getInstance().player!!.currentManifest is DashManifest }
    }

    @Test
    fun mp4PlaysProgressiveAndThroughTheCache() {
        prepare(movie(501))
        waitFor { requestsTo("/movie/demo/demo-pass/501.mp4").isNotEmpty() }
        // With useCachePlay the file must still be requested from the server, and afterwards the
        // shared cache must exist.
        prepare(movie(502).put("useCachePlay", true))
        waitFor { requestsTo("/movie/demo/demo-pass/502.mp4").isNotEmpty() }
        assertNotNull(CacheHolder.cache)
    }

    @Test
    fun adaptiveFormatsPlayOneVideoBelow720pAndOneAudio() {
        // Each format gets a vp9 codec in its mimeType; audio formats keep height 0.
        fun format(itag: Int, mime: String, name: String, height: Int = 0) =
            JSONObject().put("itag", itag).put("mimeType", "$mime; codecs=\"vp9\"").put("height", height).put("url", "${base}media/$name")
        // Format 0 has no url and must be skipped. Of the videos, 1080 is above the limit, and of
        // 360 and 240 only 360, the tallest below 720, is expected. Of the audios, only the first,
        // a1, is expected.
        prepare(JSONObject().put("adaptiveFormats", JSONArray().put(format(0, "video/webm", "none", 480).apply { remove("url") })
            .put(format(1, "video/webm", "v1080.webm", 1080)).put(format(2, "video/webm", "v360.webm", 360))
            .put(format(3, "video/webm", "v240.webm", 240)).put(format(4, "audio/webm", "a1.webm"))
            .put(format(5, "audio/webm", "a2.webm"))))
        waitFor { requestsTo("/media/v360.webm").isNotEmpty() && requestsTo("/media/a1.webm").isNotEmpty() }
        // The pause gives any further fetch time to reach the log, so the check below shows that
        // no other format was requested.
        Thread.sleep(300)
        assertEquals(listOf("/media/a1.webm", "/media/v360.webm"), requestsTo("/media/").map { it.path }.distinct().sorted())
    }

    @Test
    fun aPlaylistOfThreeMovesWithNextAndPrevious() {
        // The playlist is set on the class before the activity creates its view model.
        VideoPlayerViewModel.playlistResponse = JSONObject().put("type", "playList")
            .put("data", JSONObject().put("list", arrayListOf(movie(501), movie(502), movie(504))))
        val activity = launchMain()
        // Waits for the home screen's "All" text before navigating to the player.
        compose.waitForText("All")
        activity.runOnUiThread { activity.navController!!.navigate(VideoPlayerDestination.route) }
        waitFor(compose) { requestsTo("/501.mp4").isNotEmpty() }
        // The player view is found by walking the window's view tree, since the test holds no
        // reference to it.
        val view = findPlayerView(activity.window.decorView)!!
        fun shown(id: Int) = view.findViewById<View>(id)!!.visibility == View.VISIBLE
        // On the first of three items, previous is hidden and next is shown.
        assertFalse(shown(ExoR.id.exo_prev))
        assertTrue(shown(ExoR.id.exo_next))
        view.findViewById<View>(ExoR.id.exo_next)!!.performClick()
        waitFor(compose) { requestsTo("/502.mp4").isNotEmpty() && shown(ExoR.id.exo_prev) }
        view.findViewById<View>(ExoR.id.exo_next)!!.performClick()
        waitFor(compose) { requestsTo("/504.mp4").isNotEmpty() && !shown(ExoR.id.exo_next) }
        view.findViewById<View>(ExoR.id.exo_prev)!!.performClick()
        // Going back plays 502 a second time, so its request count reaches 2 and next is shown
        // again.
        waitFor(compose) { requestsTo("/502.mp4").size == 2 && shown(ExoR.id.exo_next) }
    }

    @Test
    fun aVideoOutsideTheStoredPlaylistHasNoNext() {
        VideoPlayerViewModel.playlistResponse = JSONObject().put("type", "playList")
            .put("data", JSONObject().put("list", arrayListOf(movie(501), movie(502))))
        val model = playerModel()
        // 600 is not among the stored 501 and 502, so playNextInPlaylist must leave the content on
        // 600.
        model.playContent.value = movie(600)
        model.play(model.playContent.value)
        VideoPlayerViewModel.playNextInPlaylist()
        assertEquals("600", model.playContent.value.getString("id"))
    }

    /**
     * Depth-first search in child order; it returns the first SboxPlayerView found, or null when
     * the tree has none.
     */
    private fun findPlayerView(view: View): SboxPlayerView? = when (view) {
        is SboxPlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPlayerView(view.getChildAt(it)) }
        else -> null
    }

    private fun playerModel(): VideoPlayerViewModel {
        // A bare activity only gives the view a context; the model gets its player view directly
        // instead of through a screen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return VideoPlayerViewModel(ContentRepository()).apply { playerView = SboxPlayerView(activity) }
    }

    @Test
    fun aStoredProgressBelow97PercentResumes() {
        val model = playerModel()
        // Progress 30 of duration 100 is below 97%, and playback is expected to resume at 30000
        // ms, so p is read as seconds.
        WatchProgressStore.instance().save(movie(501), JSONObject().put("p", 30).put("d", 100))
        model.play(movie(501))
        waitFor { model.playerView!!.player?.currentPosition == 30000L }
        // 98 of 100 is not below 97%, so the stored progress is not used and the position stays 0.
        WatchProgressStore.instance().save(movie(502), JSONObject().put("p", 98).put("d", 100))
        model.play(movie(502))
        waitFor { requestsTo("/502.mp4").isNotEmpty() }
        assertEquals(0L, model.playerView!!.player!!.currentPosition)
    }

    @Test
    fun aVirtualUrlIsResolvedOnceMoreAndAFailureShowsTheErrorMessage() {
        val model = playerModel()
        // The webcast has only a virtual_url; the test expects a request to /resolve/arena and
        // then one to the stream 201.m3u8.
        model.play(JSONObject().put("type", "webcast").put("virtual_url", "virtual://live/arena"))
        waitFor { requestsTo("/resolve/arena").isNotEmpty() && requestsTo("/live/demo/demo-pass/201.m3u8").isNotEmpty() }
        // broken.mp4 cannot be played, so the view's error text must change to the app's message.
        model.play(JSONObject().put("type", "xtMovie").put("url", "${base}media/broken.mp4"))
        val message = model.playerView!!.findViewById<TextView>(ExoR.id.exo_error_message)
        waitFor { message!!.text == "This content cannot be played right now." }
    }

    @Test
    fun reportProgressStoresPositionAndDurationOfAMovie() {
        val model = playerModel()
        val exoPlayer = ExoPlayer.Builder(model.playerView!!.context).build()
        // Fixes position and duration so the stored numbers are known, while the real player
        // underneath is released at the end.
        model.playerView!!.player = object : ForwardingPlayer(exoPlayer) {
            override fun getCurrentPosition() = 125400L
            override fun getDuration() = 1000000L
        }
        model.playContent.value = movie(501)
        model.reportProgress()
        val stored = WatchProgressStore.instance().progressFor(movie(501), false)
        // 125400 ms is expected to be stored as p 120, below the 125 whole seconds, and 1000000 ms
        // as d 1000.
        assertEquals(120L, stored.getLong("p"))
        assertEquals(1000L, stored.getLong("d"))
        exoPlayer.release()
    }
}
