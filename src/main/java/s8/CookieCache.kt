package s8

import android.content.Context
import app.sbox.mobile.brabevik.SboxApplication
import http.HttpBridge
import org.json.JSONObject

// The cookies that responses set, kept across runs and given back as one Cookie header value.
class CookieCache {
    companion object {
        private val prefs
            get() = SboxApplication.instance.getSharedPreferences("cookies", Context.MODE_PRIVATE)

        val cookies: String?
            get() {
                val stored = JSONObject(prefs.getString("cookies", "{}")!!)
                return stored.keys().asSequence().joinToString("; ") { "$it=${stored.getString(it)}" }
            }

        // setCookies: the Set-Cookie header values of a response
        @Synchronized
        fun save(setCookies: List<String>) {
            if (setCookies.isEmpty()) return
            val stored = JSONObject(prefs.getString("cookies", "{}")!!)
            val parsed = HttpBridge.get().parseHeaders(setCookies)
            for (name in parsed.keys()) stored.put(name, parsed.getString(name))
            prefs.edit().putString("cookies", stored.toString()).apply()
        }
    }
}
