package k1

import org.json.JSONObject

object l_2 {
    // Cached lists by name, ignoring case
    @JvmField
    val u: Comparator<JSONObject> = compareBy(String.CASE_INSENSITIVE_ORDER) { it.optString("name") }
}
