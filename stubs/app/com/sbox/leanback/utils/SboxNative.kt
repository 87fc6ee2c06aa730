/*
 * STAND-IN for the maker's native layer (a JNI library that is not available here). It answers
 * what the app asks of it: the user agent, the API base url and the TMDB key from the shipped
 * settings; no client certificate (system.cf / system.cfp answer ""), so the app's own fallback
 * runs; and each xt.* call as an HTTP request to the provider's player_api.php with the given
 * base url (bu), user (i) and password (p), answering the provider's body.
 */
package com.sbox.leanback.utils

import core.AppConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SboxNative private constructor() {

    private val client = OkHttpClient()

    fun sboxJniCall(json: String): String {
        val request = JSONObject(json)
        val function = request.optString("function")
        val settings = AppConfig.instance.config
        return when {
            function == "http.getUserAgent" -> settings.optString("userAgent")
            function == "http.getBaseUrl" -> settings.optString("baseUrl")
            function == "system.tmdbApiKey" -> settings.optString("tmdbApiKey")
            function.startsWith("xt.") -> xtCall(function.removePrefix("xt."), request)
            else -> ""
        }
    }

    // xt.getVodInfo -> action get_vod_info; "id" names the stream of the info and EPG actions
    private fun xtCall(name: String, request: JSONObject): String = try {
        val action = name.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() }
        val url = (request.getString("bu") + "player_api.php").toHttpUrl().newBuilder()
            .addQueryParameter("username", request.optString("i"))
            .addQueryParameter("password", request.optString("p"))
            .addQueryParameter("action", action)
        for (key in request.keys()) {
            if (key in listOf("function", "bu", "i", "p")) continue
            val param = if (key != "id") key else if (action == "get_vod_info") "vod_id" else "stream_id"
            url.addQueryParameter(param, request.getString(key))
        }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use { it.body?.string() ?: "" }
    } catch (e: Exception) {
        ""
    }

    companion object {
        private val native by lazy { SboxNative() }

        @JvmStatic
        fun getInstance() = native
    }
}
