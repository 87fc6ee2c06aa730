/*
 * Builds SplashViewModel directly and checks its state after init, after startSession and after
 * showPopup, idling the main looper so that posted work has run before the asserts.
 */
package app.splash

import android.os.Looper
import app.sbox.mobile.brabevik.viewmodel.SplashViewModel
import graphics.SplashDrawable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import support.AppTest

class SplashViewModelTest : AppTest() {

    @Test
    fun initConfiguresTheRunningSplashWithClampedValues() {
        val model = SplashViewModel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("init", model.status.value)
        // The drawable is a private field read through reflection, so renaming it breaks this
        // test.
        val drawable = SplashViewModel::class.java.getDeclaredField("drawable").apply { isAccessible = true }.get(model) as SplashDrawable
        // settings: density 120 -> 60 clamped to 50, doubled; height 500 doubled, clamped to 800
        assertEquals(100, drawable.density)
        assertEquals(800, drawable.height)
        assertTrue(drawable.isRunning)
    }

    @Test
    fun startSessionAndShowPopupSetTheirState() {
        val model = SplashViewModel()
        val params = JSONObject().put("user", "demo")
        model.startSession(params)
        assertTrue(model.isStarted.value)
        assertEquals(params, model.firstStage.params)
        // Only reads secondStage, so the test fails if creating it throws.
        model.secondStage
        model.showPopup("Exit?", "exit")
        // Runs posted work before the popup state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("exit", model.popupAction)
        assertEquals("Exit?", model.popupMessage.value)
        assertTrue(model.showPopup.value)
    }
}
