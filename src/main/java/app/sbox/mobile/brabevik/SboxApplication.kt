package app.sbox.mobile.brabevik

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import app.vod.VodRepository
import core.AppConfig
import manager.ClientManager
import org.json.JSONArray

class SboxApplication : Application() {

    // Follows MainActivity's pause and resume; the Live TV screen pauses playback on it.
    val isPaused = mutableStateOf(false)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // One VOD client per provider server of the shipped settings, registered under its key.
        val servers = AppConfig.instance.config.optJSONArray("servers") ?: JSONArray()
        for (i in 0 until servers.length()) {
            val server = servers.getJSONObject(i)
            val client = VodRepository(server)
            ClientManager.getInstance().clients[server.optString("key")] = client
            client.refreshCategories()
        }
    }

    companion object {
        lateinit var instance: SboxApplication
    }
}
