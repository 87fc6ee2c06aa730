package util

import org.json.JSONArray
import org.json.JSONObject

class JsonUtils {
    companion object {
        // A missing or null key gives the default
        fun getString(json: JSONObject, key: String, default: String): String =
            if (json.isNull(key)) default else json.optString(key, default)

        fun getStringOrDefault(json: JSONObject, key: String, default: String?): String? =
            if (json.isNull(key)) default else json.optString(key)

        fun getLong(json: JSONObject, key: String): Long = json.optLong(key, 0L)

        // The "info" of a provider's answer
        fun getInfo(json: JSONObject): JSONObject? = json.optJSONObject("info")

        // The info's images: its backdrops, else its poster
        fun getImageArray(info: JSONObject): JSONArray? =
            info.optJSONArray("backdrop_path") ?: info.optString("movie_image").takeIf { it.isNotEmpty() }?.let { JSONArray().put(it) }
    }
}
