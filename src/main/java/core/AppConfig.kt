package core

import app.sbox.mobile.brabevik.SboxApplication
import http.HttpBridge
import manager.ChannelDataManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shipped settings (assets/settings.json) and the url resolution of the players: the entries
 * known for a url come from the settings' "streams"; a virtual entry is resolved through the
 * HTTP bridge into {"url": ...} or {"urls": [...]}.
 */
class AppConfig private constructor() {

    val config: JSONObject = JSONObject(
        SboxApplication.instance.assets.open("settings.json").bufferedReader().use { it.readText() }
    )

    fun getPinSettings(): JSONObject = config.optJSONObject("pinSettings") ?: JSONObject()

    // The played channel joins History.
    fun saveContents(contents: JSONObject) {
        ChannelDataManager.getInstance().addToHistory(contents)
    }

    fun getChannels(manifest: String): JSONArray {
        val known = config.optJSONObject("streams")?.optJSONArray(manifest) ?: return JSONArray()
        return JSONArray(known.toString())
    }

    fun fetchStream(entry: JSONObject): JSONObject = try {
        JSONObject(HttpBridge.get().fetchBody(entry))
    } catch (e: Exception) {
        JSONObject()
    }

    companion object {
        val instance: AppConfig by lazy { AppConfig() }
    }
}
