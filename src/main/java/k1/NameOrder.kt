package k1

import org.json.JSONObject

object NameOrder {
    // Cached lists by name, ignoring case
    @JvmField
    val CASE_INSENSITIVE: Comparator<JSONObject> = compareBy(String.CASE_INSENSITIVE_ORDER) { it.optString("name") }
}
