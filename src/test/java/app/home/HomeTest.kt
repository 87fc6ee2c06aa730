/*
 * Checks how the home view model and the sub browser route an item by its "type" and start time.
 * Each open() reads the route it reached and then pops back to "live_tv", so every case starts
 * from the same screen. Further tests cover event reminders through Robolectric's AlarmManager
 * shadow, the URL choices of an event with several streams, and the paging of directories.
 */
package app.home

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.sbox.mobile.brabevik.MainActivity
import app.sbox.mobile.brabevik.SboxApplication
import app.sbox.mobile.brabevik.viewmodel.ContentDetailsViewModel
import app.sbox.mobile.brabevik.viewmodel.HomeViewModel
import app.sbox.mobile.brabevik.viewmodel.SubBrowserViewModel
import app.sbox.mobile.brabevik.viewmodel.VideoPlayerViewModel
import com.ramcosta.composedestinations.navigation.DestinationsNavController
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import data.PagingContent
import m4.AlramData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import paging.ContentRepository
import support.AppTest
import support.firstPage

class HomeTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    /**
     * Built on first use, so in the routing tests it is created after the activity launched.
     */
    private val home by lazy { HomeViewModel(ContentRepository()) }

    private fun navigator(): DestinationsNavigator {
        activity = launchMain()
        compose.waitForText("All")
        val controller = activity.navController!!
        // Wraps the nav controller at its current back stack entry, which is the start screen once
        // "All" is shown.
        return DestinationsNavController(controller, controller.currentBackStackEntry!!)
    }

    // Opens the content and answers the screen it leads to, then goes back to the start
    private fun open(navigator: DestinationsNavigator, content: JSONObject, subBrowser: Boolean = false): String? {
        // Chooses the model whose routing rules are tested.
        if (subBrowser) SubBrowserViewModel(ContentRepository()).openContent(navigator, content) else home.openContent(navigator, content)
        // The route is read before popping; popBackStack to "live_tv" then clears whatever the
        // open pushed.
        val route = activity.navController!!.currentDestination?.route
        activity.navController!!.popBackStack("live_tv", false)
        return route
    }

    /**
     * The id is "$type-1". The default startUtcMs of 0 puts the item far in the past, so it counts
     * as already started.
     */
    private fun item(type: String, startUtcMs: Long = 0) =
        JSONObject().put("type", type).put("id", "$type-1").put("name", type).put("startUtcMs", startUtcMs)

    /**
     * Robolectric's record of the alarms scheduled on the app's AlarmManager.
     */
    private val alarms get() = shadowOf(SboxApplication.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Test
    fun homeRoutesAnItemByItsType() {
        val navigator = navigator()
        val webcast = item("webcast")
        assertEquals("video_player", open(navigator, webcast))
        assertEquals("vod", VideoPlayerViewModel.playlistResponse.getString("type"))
        assertSame(webcast, VideoPlayerViewModel.playlistResponse.get("vod"))
        assertEquals("video_player", open(navigator, item("19Itv")))
        // An event that started one second ago plays at once.
        assertEquals("video_player", open(navigator, item("event", System.currentTimeMillis() - 1000)))
        // A "live" item leaves the app on the live TV screen.
        assertEquals("live_tv", open(navigator, item("live")))
        val movie = item("xtMovie")
        assertEquals("content_details", open(navigator, movie))
        assertSame(movie, ContentDetailsViewModel.cachedDetails)
    }

    @Test
    fun anEventNotStartedTogglesItsReminder() {
        val navigator = navigator()
        // 3600000 ms is one hour ahead. The first open sets a reminder that triggers at the start
        // time, and the second open removes it.
        val start = System.currentTimeMillis() + 3600000
        val event = item("cocoaEvt", start)
        assertEquals("live_tv", open(navigator, event))
        assertTrue((event.get("alramData") as AlramData).isAlarmSet.value)
        assertEquals(start, alarms.single().triggerAtTime)
        assertEquals("live_tv", open(navigator, event))
        assertFalse((event.get("alramData") as AlramData).isAlarmSet.value)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun aCocoaEventOffersItsUrlsWithTeamIcons() {
        val navigator = navigator()
        // With a single URL the player opens directly on that URL.
        val one = item("cocoaEvt").put("urls", JSONArray().put(JSONObject().put("url", "http://127.0.0.1:18765/media/broken.mp4")))
        assertEquals("video_player", open(navigator, one))
        assertEquals("http://127.0.0.1:18765/media/broken.mp4", VideoPlayerViewModel.playlistResponse.getJSONObject("vod").getString("url"))

        val two = item("cocoaEvt").put("urls", JSONArray()
            .put(JSONObject().put("url", "http://127.0.0.1:18765/media/broken.mp4").put("label", "Home").put("team", "Lions"))
            .put(JSONObject().put("url", "http://a/2.m3u8").put("label", "Away").put("team", "Tigers")))
        // Two URLs keep the app on live TV and fill urlOptions in their given order. Each icon
        // comes from the team name under the server's /img path, so "Tigers" gives
        // /img/tigers.png.
        assertEquals("live_tv", open(navigator, two))
        assertTrue(home.hasMultipleUrls.value)
        assertEquals(listOf("Home", "Away"), home.urlOptions.map { it.getString("label") })
        assertEquals("http://127.0.0.1:18765/img/tigers.png", home.urlOptions[1].getString("icon"))
        assertEquals("http://a/2.m3u8", home.urlOptions[1].getString("url"))
    }

    @Test
    fun theSubBrowserRoutesByItsOwnRules() {
        val navigator = navigator()
        assertEquals("video_player", open(navigator, item("19Itv"), subBrowser = true))
        assertEquals("video_player", open(navigator, item("event"), subBrowser = true))
        // In the sub browser, an event that starts 60 s from now does not play yet.
        assertEquals("live_tv", open(navigator, item("event", System.currentTimeMillis() + 60000), subBrowser = true))
        // A cocoaEvt with no "urls" stays on live TV in the sub browser.
        assertEquals("live_tv", open(navigator, item("cocoaEvt"), subBrowser = true))
        assertEquals("content_details", open(navigator, item("xtSeries"), subBrowser = true))
    }

    @Test
    fun aDirectoryIsPagedIntoItsPagingData() {
        // All 25 items arrive in the first page because Paging's first load asks for three pages
        // of PAGE_SIZE, which is 60 here.
        val folder = JSONObject().put("type", "folder").put("pagingData", PagingContent())
            .put("list", ArrayList((1..25).map { JSONObject().put("name", "item $it") }))
        home.getDirectory(folder)
        waitFor { (folder.get("pagingData") as PagingContent).pagingData.value != null }
        assertEquals(25, firstPage((folder.get("pagingData") as PagingContent).pagingData.value!!).size)

        // Category "10" of client xt1 holds three movies, and the test expects them in the order
        // the cached list gives them.
        val category = JSONObject().put("xtKey", "xt1").put("category", "10").put("pagingData", PagingContent())
        SubBrowserViewModel(ContentRepository()).loadDirectory(category)
        waitFor { (category.get("pagingData") as PagingContent).pagingData.value != null }
        val movies = firstPage((category.get("pagingData") as PagingContent).pagingData.value!!)
        assertEquals(listOf("inception", "Speed", "The Matrix"), movies.map { it.getString("name") })
    }
}
