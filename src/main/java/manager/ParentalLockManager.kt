package manager

import org.json.JSONObject

// Channels that the provider marks adult are locked behind the PIN.
class ParentalLockManager private constructor() {

    fun isLocked(channel: JSONObject): Boolean = channel.optBoolean("adult", false)

    companion object {
        private val instance = ParentalLockManager()

        fun getInstance() = instance
    }
}
