package pin

import androidx.compose.runtime.mutableStateOf
import handler.PinFailureHandler
import handler.PinSuccessHandler

// The state of the PIN prompt: verified once the right PIN was given, and the handlers of the
// prompt that is open.
object PinManager {
    var isVerified = false
    val pinState = mutableStateOf(false)
    var successHandler: PinSuccessHandler? = null
    var failureHandler: PinFailureHandler? = null
}
