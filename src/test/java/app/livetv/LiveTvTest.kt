/*
 * Exercises the live TV screen against the local provider server: the group row, the debounced
 * search, playing a channel, its history, the PIN lock, the PIN modes, keeping the screen on,
 * pausing with the app, and the landscape channel card. Playback is detected by the stream
 * requests the server records.
 */
package app.livetv

import android.view.WindowManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.player.MediaPlayerManager
import app.sbox.mobile.brabevik.viewmodel.LiveTvPlayerViewModel
import core.AppConfig
import destinations.VideoPlayerDestination
import manager.ChannelDataManager
import paging.ContentRepository
import pin.PinManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import server.LocalProviderServer
import support.AppTest

class LiveTvTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch() {
        launchMain()
        compose.waitForText("All")
    }

    /**
     * The channel list changes only after the group is tapped, so the test waits for the channel's
     * name before tapping it.
     */
    private fun tapChannel(group: String, channel: String) {
        compose.onNodeWithText(group).performClick()
        compose.waitForText(channel)
        compose.onNodeWithText(channel).performClick()
    }

    @Test
    fun groupRowListsTheSelectedGroupAndSearchFiltersByName() {
        launch()
        compose.onNodeWithText("Sports").performClick()
        compose.waitForText("Goal TV")
        compose.onNodeWithText("Arena Sports").assertExists()
        compose.onNodeWithText("City News").assertDoesNotExist()

        // A search runs over all channels, 750 ms after typing
        compose.onNode(hasSetTextAction()).performTextInput("news")
        // 800 ms moves the test clock past the 750 ms search delay.
        compose.mainClock.advanceTimeBy(800)
        compose.waitForText("City News")
        compose.onNodeWithText("World News 24").assertExists()
        compose.onNodeWithText("Goal TV").assertDoesNotExist()
    }

    @Test
    fun aTappedChannelPlaysAndLeadsTheHistory() {
        launch()
        tapChannel("News", "City News")

        // Playback shows up as a request for channel 102's m3u8 on the local server.
        waitFor(compose) { LocalProviderServer.requestsTo("/live/demo/demo-pass/102.m3u8").isNotEmpty() }
        compose.onNodeWithContentDescription("Channel History").performClick()
        compose.waitForIdle()
        // The first entry of the "*hist" group is the channel played last.
        assertEquals("City News", ChannelDataManager.getInstance().groupChannelMap["*hist"]!!.first().getString("name"))
        compose.onNodeWithText("City News").assertExists()
        compose.onNodeWithText("World News 24").assertExists()
    }

    @Test
    fun aLockedChannelPlaysOnlyAfterTheRightPin() {
        launch()
        tapChannel("Late Night", "Night Club")
        compose.waitForText("PIN")
        // The second text field is the PIN field, the first being the search. The wrong PIN "0000"
        // closes the dialog, and channel 301 is never requested.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("0000")
        compose.onNodeWithText("OK").performClick()
        waitFor(compose) { compose.onAllNodes(hasText("PIN")).fetchSemanticsNodes().isEmpty() }
        assertTrue(LocalProviderServer.requestsTo("/301.m3u8").isEmpty())

        // The same channel again is no new selection: another one comes between
        tapChannel("News", "City News")
        waitFor(compose) { LocalProviderServer.requestsTo("/102.m3u8").isNotEmpty() }
        compose.onNodeWithText("Late Night").performClick()
        // Waits until the News channels have left the list, so that the Late Night list is shown.
        waitFor(compose) { compose.onAllNodes(hasText("City News")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Night Club").performClick()
        compose.waitForText("PIN")
        // With the PIN that the test settings accept, channel 301 is finally requested.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("1234")
        compose.onNodeWithText("OK").performClick()
        waitFor(compose) { LocalProviderServer.requestsTo("/live/demo/demo-pass/301.m3u8").isNotEmpty() }
    }

    @Test
    fun aPinModeThatNeedsNoPinUnlocksAtOnce() {
        // "none" unlocks at once. "once" shows the dialog until PinManager.isVerified is true. The
        // finally block puts "everyone" back so that later tests still meet the PIN.
        val settings = AppConfig.instance.getPinSettings()
        val model = LiveTvPlayerViewModel(ContentRepository())
        var unlocked = 0
        try {
            settings.put("pinMode", "none")
            LiveTvPlayerViewModel.requestUnlock(model, { unlocked++ }) {}
            assertEquals(1, unlocked)
            settings.put("pinMode", "once")
            PinManager.isVerified = false
            LiveTvPlayerViewModel.requestUnlock(model, { unlocked++ }) {}
            assertTrue(model.showDialog.value)
            assertEquals(1, unlocked)
            PinManager.isVerified = true
            LiveTvPlayerViewModel.requestUnlock(model, { unlocked++ }) {}
            assertEquals(2, unlocked)
        } finally {
            settings.put("pinMode", "everyone")
        }
    }

    @Test
    fun theScreenStaysOnOnlyWhileLiveTvIsShown() {
        val activity = launchMain()
        compose.waitForText("All")
        // True while FLAG_KEEP_SCREEN_ON is set on the activity's window.
        fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(keptOn())
        activity.runOnUiThread { activity.navController!!.navigate(VideoPlayerDestination.route) }
        waitFor(compose) { !keptOn() }
    }

    @Test
    fun playbackPausesAndResumesWithTheApp() {
        launch()
        val player = { MediaPlayerManager.getInstance().player }
        waitFor(compose) { player()?.playWhenReady == true }
        // Pausing the activity must clear playWhenReady, and resuming it must set it again.
        activities.last().pause()
        waitFor(compose) { player()?.playWhenReady == false }
        activities.last().resume()
        waitFor(compose) { player()?.playWhenReady == true }
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeATapShowsTheChannelCardWithTheCurrentProgramme() {
        launchMain()
        // In landscape the first clickable node is tapped to bring up the groups before a channel
        // is chosen.
        waitFor(compose) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.waitForText("Sports")
        tapChannel("Sports", "Arena Sports")
        compose.waitForText("Cup Final Live")
        compose.onNodeWithText("The final, live from the arena").assertExists()
        // The programme's start and end times are shown in 12-hour form, so exactly two nodes hold
        // " AM" or " PM".
        compose.onAllNodes(hasText(" AM", substring = true) or hasText(" PM", substring = true))
            .fetchSemanticsNodes().let { assertEquals(2, it.size) }
    }
}
