/*
 * Builds the splash animation drawable in the constructor, normalises its density and height, and
 * starts it; any exception leaves it null. It also holds the Compose state that the splash screen
 * reads: status, flags, title and a confirmation popup. startSession later builds the two stage
 * objects from the session parameters.
 */
package app.sbox.mobile.brabevik.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.sbox.mobile.brabevik.SboxApplication

import graphics.SplashDrawable

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.launch

import kotlinx.coroutines.SupervisorJob

import settings.SplashConfig

import stage.FirstStage
import stage.SecondStage

import org.json.JSONObject

@Suppress("unused", "UNUSED_PARAMETER")
class SplashViewModel : ViewModel() {


    // Stages
    lateinit var secondStage: SecondStage
    /**
     * Both stages are lateinit and are assigned only in startSession, so reading either one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var firstStage: FirstStage


    // State variables
    var status = mutableStateOf("")
    var isLoading = mutableStateOf(false)
    var isError = mutableStateOf(false)
    var isVisible = mutableStateOf(false)
    var message = mutableStateOf("")
    var isStarted = mutableStateOf(false)

    private val scope = SupervisorJob()

    private var drawable: SplashDrawable? = null

    var title = mutableStateOf("")
    var isRefreshing = mutableStateOf(false)

    //Confirmation Popup
    var showPopup = mutableStateOf(false)
    var popupMessage = mutableStateOf("")
    var popupAction: String = ""


    init {
        setStatus("init")
        try {
            val config = SplashConfig.current()
            drawable = SplashDrawable(SboxApplication.instance, config)

            // Density is half the base value clamped to 1..50, then doubled
            val leafDensity = max(1, min(50, drawable!!.baseDensity / 2)) * 2
            // configure and invalidateSelf run only when the value changes, so an unchanged
            // density causes no reconfiguration.
            if (leafDensity != drawable!!.density) {
                drawable!!.density = leafDensity
                drawable!!.configure(drawable!!.baseHeight, drawable!!.height, drawable!!.density)
                drawable!!.invalidateSelf()
            }

            // Height is twice the base height, clamped to 8..800
            val targetBalloonHeight = max(8, min(drawable!!.baseHeight * 2, 800))
            if (targetBalloonHeight != drawable!!.height) {
                drawable!!.height = targetBalloonHeight
                drawable!!.configure(drawable!!.baseHeight, drawable!!.height, drawable!!.density)
                drawable!!.invalidateSelf()
            }

            drawable!!.setRunning(true)
        } catch (e: Exception) {
            drawable = null
        }

    }

    fun setStatus(newStatus: String) {
        // The write happens in a viewModelScope coroutine on the main dispatcher, so callers on
        // other threads never set the Compose state directly.
        viewModelScope.launch {
            status.value = newStatus
        }
    }

    fun startSession(params: JSONObject) {
        isStarted.value = true
        firstStage = FirstStage(params)
        secondStage = SecondStage()
    }


    fun showPopup(message: String, action: String){
        viewModelScope.launch {
            // Confirmation Popup
            popupAction = action
            popupMessage.value = message
            showPopup.value = true
        }
    }

}
