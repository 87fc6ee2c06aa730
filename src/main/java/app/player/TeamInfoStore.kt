package app.player

import core.AppConfig
import org.json.JSONObject

// The teams of the settings, by name: {"icon": ...}
class TeamInfoStore private constructor() {

    val teams: JSONObject = AppConfig.instance.config.optJSONObject("teams") ?: JSONObject()

    companion object {
        private val store by lazy { TeamInfoStore() }

        fun getInstance() = store
    }
}
