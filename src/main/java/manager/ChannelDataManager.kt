/*
 * Builds the channel catalogue from the first registered provider client. load resets the groups
 * and asks the native layer for live categories and streams. Each stream becomes a channel object,
 * indexed by id and filed under its group's name. load then restores the played-channel history
 * from preferences and sets loaded. addToHistory moves a channel to the front and persists the id
 * list, which defaultChannel reads first.
 */
package manager

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.sbox.mobile.brabevik.SboxApplication
import app.vod.VodRepository
import com.sbox.leanback.utils.SboxNative
import org.json.JSONArray
import org.json.JSONObject

/**
 * The live channel catalogue of the first provider: "*" all channels, "*hist" the played ones
 * (latest first, kept across runs), "*fav" the favourites, then the provider's groups by name.
 */
class ChannelDataManager private constructor() {

    val loaded = mutableStateOf(false)
    /**
     * Keyed by stream id. load overwrites entries by id but does not clear this map.
     */
    val channelIdMap = JSONObject()
    val groupIds = ArrayList<String>()
    val groupChannelMap = HashMap<String, ArrayList<JSONObject>>()

    private val prefs
        get() = SboxApplication.instance.getSharedPreferences("channels", Context.MODE_PRIVATE)

    @Synchronized
    fun load() {
        val all = ArrayList<JSONObject>()
        groupIds.clear()
        // The three built-in groups always come first, ahead of provider groups, which follow in
        // the order the categories arrive.
        groupIds.addAll(listOf("*", "*hist", "*fav"))
        groupChannelMap.clear()
        groupChannelMap["*"] = all
        groupChannelMap["*hist"] = ArrayList()
        groupChannelMap["*fav"] = ArrayList()
        // With no client, the catalogue holds only the empty built-in groups, and loaded still
        // becomes true.
        val client = ClientManager.getInstance().clients.values.firstOrNull()
        if (client != null) {
            try {
                val groupNames = HashMap<String, String>()
                val categories = JSONArray(xtCall(client, "xt.getLiveCategories", JSONObject()))
                for (i in 0 until categories.length()) {
                    val category = categories.getJSONObject(i)
                    val name = category.optString("category_name")
                    groupNames[category.optString("category_id")] = name
                    // Unnamed categories get no group. Categories sharing a name share one list,
                    // and both their ids map to that name.
                    if (name.isNotEmpty() && !groupChannelMap.containsKey(name)) {
                        groupIds.add(name)
                        groupChannelMap[name] = ArrayList()
                    }
                }
                val streams = JSONArray(xtCall(client, "xt.getLiveStreams", JSONObject()))
                for (i in 0 until streams.length()) {
                    val stream = streams.getJSONObject(i)
                    val chId = stream.optString("stream_id")
                    val channel = JSONObject()
                        .put("chId", chId)
                        .put("name", stream.optString("name"))
                        .put("groupId", groupNames[stream.optString("category_id")] ?: "")
                        .put("thumb", stream.optString("stream_icon"))
                        .put("url", "${client.mBaseUrl}live/${client.mUser}/${client.mPass}/$chId.m3u8")
                        .put("adult", stream.optString("is_adult") == "1")
                        .put("xtKey", client.mKey)
                    all.add(channel)
                    channelIdMap.put(chId, channel)
                    // A stream in an unknown category has an empty groupId, which no list holds,
                    // so it appears only under "*".
                    groupChannelMap[channel.getString("groupId")]?.add(channel)
                }
            } catch (e: Exception) {
            }
        }
        // History stores ids. Ids missing from the catalogue are skipped here, so they drop out of
        // the list shown; they stay stored until addToHistory rewrites the list.
        val history = JSONArray(prefs.getString("history", "[]"))
        for (i in 0 until history.length()) {
            channelIdMap.optJSONObject(history.getString(i))?.let { groupChannelMap["*hist"]!!.add(it) }
        }
        loaded.value = true
    }

    // The last played channel, else the first one
    fun defaultChannel(): JSONObject =
        groupChannelMap["*hist"]?.firstOrNull() ?: groupChannelMap["*"]?.firstOrNull() ?: JSONObject()

    fun addToHistory(contents: JSONObject) {
        // Contents without a known chId are ignored, so only catalogue channels join history.
        val channel = channelIdMap.optJSONObject(contents.optString("chId")) ?: return
        val history = groupChannelMap["*hist"] ?: return
        synchronized(history) {
            // Removing first keeps each channel once, and a replayed channel moves to index 0.
            history.remove(channel)
            history.add(0, channel)
            prefs.edit().putString("history", JSONArray(history.map { it.getString("chId") }).toString()).apply()
        }
    }

    companion object {
        private val instance = ChannelDataManager()

        fun getInstance() = instance

        // One Xtream call of the native layer with the client's base url and credentials
        fun xtCall(client: VodRepository, function: String, args: JSONObject): String {
            // args is modified in place with the function name and credentials before it is
            // serialized for the native call.
            args.put("function", function).put("bu", client.mBaseUrl).put("i", client.mUser).put("p", client.mPass)
            return SboxNative.getInstance().sboxJniCall(args.toString())
        }
    }
}
