/*
 * Thin wrappers that run their given action each time handle is called.
 */
package handler

class PinSuccessHandler(private val action: () -> Unit) {
    fun handle() = action()
}

class PinFailureHandler(private val action: () -> Unit) {
    fun handle() = action()
}
