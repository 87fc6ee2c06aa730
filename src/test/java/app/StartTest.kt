package app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import support.AppTest
import java.io.File

// The start: the app launches and its Live TV screen shows the provider's groups and channels.
// Also the README's start command: it prints the screen's texts and writes target/live-tv.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheLiveTvScreen() {
        val activity = launchMain()
        compose.waitForText("World News 24")
        compose.onNodeWithText("All").assertExists()
        compose.onNodeWithText("Sports").assertExists()
        compose.onNodeWithText("City News").assertExists()

        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Live TV screen: " + texts.joinToString(" | "))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/live-tv.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
