package support

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import app.player.MediaPlayerManager
import app.sbox.mobile.brabevik.MainActivity
import http.HttpApi
import http.HttpBridge
import manager.ChannelDataManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import server.LocalProviderServer
import java.time.Duration

// Runs a test as the app runs, against the local provider server.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    // Each test starts as a new run of the app: no requests yet, no channel played
    @Before
    fun freshRun() {
        LocalProviderServer.requests.clear()
        ChannelDataManager.getInstance().groupChannelMap["*hist"]?.clear()
    }

    protected val activities = ArrayList<ActivityController<*>>()

    // Starts the app's activity; it is closed after the test, so that nothing of it runs on
    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { activities.add(it) }.setup().get()

    @After
    fun closeApp() {
        MediaPlayerManager.getInstance().releasePlayer()
        activities.forEach { it.pause().stop().destroy() }
        // Hands on what the test changed before Robolectric clears the main looper: a change
        // notice lost there would stop the screens of every later test
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper and the screen's clock until the condition holds. The test drives the
    // clock itself: a loader that animates for ever would never let the screen idle.
    fun waitFor(compose: ComposeTestRule? = null, timeoutMs: Long = 10000, condition: () -> Boolean) {
        compose?.mainClock?.autoAdvance = false
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (compose != null) {
                Snapshot.sendApplyNotifications()
                compose.mainClock.advanceTimeBy(50)
            }
            // the players' threads wait on the (fake) system clock, so time moves on here too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun ComposeTestRule.waitForText(text: String) = waitFor(this) {
        onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    // The fixed TMDB and trailer hosts of the code reach the local server through the bridge's client
    fun routeBridgeToLocalServer() {
        val bridge = HttpBridge.get()
        val client = bridge.client!!.newBuilder().addInterceptor { chain ->
            val local = chain.request().url.newBuilder().scheme("http").host("127.0.0.1")
                .port(java.net.URI(LocalProviderServer.baseUrl).port).build()
            chain.proceed(chain.request().newBuilder().url(local).build())
        }.build()
        bridge.call = Retrofit.Builder().baseUrl(LocalProviderServer.baseUrl).client(client).build().create(HttpApi::class.java)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = LocalProviderServer.start()

        @JvmStatic
        @AfterClass
        fun stopServer() = LocalProviderServer.stop()
    }
}
