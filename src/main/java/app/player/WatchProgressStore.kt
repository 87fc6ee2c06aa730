package app.player

import android.content.Context
import app.sbox.mobile.brabevik.SboxApplication
import org.json.JSONObject

// Each content's watch progress {"p": seconds watched, "d": duration in seconds}, kept across runs.
class WatchProgressStore private constructor() {

    private val prefs
        get() = SboxApplication.instance.getSharedPreferences("watch_progress", Context.MODE_PRIVATE)

    private fun keyOf(contents: JSONObject) = contents.optString("type") + ":" + contents.optString("id", contents.optString("url"))

    // The stored progress, or a new empty one when there is none or fresh is asked for
    fun progressFor(contents: JSONObject, fresh: Boolean): JSONObject {
        if (fresh) return JSONObject()
        return JSONObject(prefs.getString(keyOf(contents), "{}")!!)
    }

    fun save(contents: JSONObject, progress: JSONObject) {
        prefs.edit().putString(keyOf(contents), progress.toString()).apply()
    }

    companion object {
        private val instance = WatchProgressStore()

        fun instance() = instance
    }
}
