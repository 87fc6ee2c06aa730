package manager

import app.vod.VodRepository

// The provider clients, one per server of the settings, under the server's key.
class ClientManager private constructor() {

    val clients = LinkedHashMap<String, VodRepository>()

    companion object {
        private val instance = ClientManager()

        fun getInstance() = instance
    }
}
