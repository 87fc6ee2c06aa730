/*
 * Serves directories, movie search and short EPGs from the provider clients in ClientManager, each
 * client looked up by the content's "xtKey". A directory becomes a Pager whose ListPagingSource
 * fetches the whole list once, on the IO dispatcher, and then cuts pages out of it by index.
 * Search and EPG answer plain lists. An unknown key gives an empty list, and so does an EPG answer
 * without "epg_listings".
 */
package paging

import android.util.Base64
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import manager.ChannelDataManager
import manager.ClientManager
import org.json.JSONArray
import org.json.JSONObject

// The app's content: directories, search results and EPGs, from the provider clients.
class ContentRepository {

    // A folder's "list", or the cached movies of a provider category ("xtKey", "category").
    fun getDirectory(content: JSONObject): Flow<PagingData<JSONObject>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE)) { ListPagingSource { directoryItems(content) } }.flow

    /**
     * An in-memory "list" wins over the provider, whether it is a Kotlin List or a JSONArray;
     * entries that are not JSONObjects are dropped.
     */
    private fun directoryItems(content: JSONObject): List<JSONObject> {
        val list = content.opt("list")
        if (list is List<*>) return list.filterIsInstance<JSONObject>()
        if (list is JSONArray) return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        // Otherwise the content is a provider category, and its movies are filtered from the
        // client's cached "xtMovie_all" by exact string: category "10" keeps only items whose
        // "category" is "10".
        val client = ClientManager.getInstance().clients[content.optString("xtKey")] ?: return emptyList()
        val category = content.optString("category")
        return client.loadCachedList("xtMovie_all").filter { it.optString("category") == category }
    }

    // The row's client's movies whose name holds the query
    fun search(content: JSONObject, query: String): List<JSONObject> =
        ClientManager.getInstance().clients[content.optString("xtKey")]?.searchMovies(query) ?: emptyList()

    // The provider's short EPG of the channel: {title, desc, start, end} with times in ms
    fun getEpgs(channel: JSONObject): List<JSONObject> {
        val client = ClientManager.getInstance().clients[channel.optString("xtKey")] ?: return emptyList()
        // The reply text is parsed at once, so a reply that is not a JSON object throws from the
        // JSONObject constructor.
        val text = ChannelDataManager.xtCall(client, "xt.getShortEpg", JSONObject().put("id", channel.optString("chId")))
        val listings = JSONObject(text).optJSONArray("epg_listings") ?: return emptyList()
        // getJSONObject throws if an entry is not an object. The provider's timestamps are seconds
        // and are scaled to ms, so 60 becomes 60000.
        return (0 until listings.length()).map {
            val entry = listings.getJSONObject(it)
            JSONObject()
                .put("title", decode(entry.optString("title")))
                .put("desc", decode(entry.optString("description")))
                .put("start", entry.optLong("start_timestamp") * 1000)
                .put("end", entry.optLong("stop_timestamp") * 1000)
        }
    }

    // Xtream sends EPG texts base64-encoded
    private fun decode(text: String) = try {
        // A text that Base64 rejects by throwing is kept exactly as it came.
        String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: Exception) {
        text
    }

    /**
     * Keys are start indexes into the list. The list is fetched on the first load and kept in all,
     * so later pages of the same source reuse it; a new source fetches again.
     */
    private class ListPagingSource(private val items: () -> List<JSONObject>) : PagingSource<Int, JSONObject>() {
        private var all: List<JSONObject>? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, JSONObject> {
            // With 25 items and a first loadSize of 60 (Paging's default first load is three
            // pages), start is 0, end is min(60, 25) = 25, and both keys are null. With a loadSize
            // of 20 the first page is 0..20 with nextKey 20, and the second page is 20..25 with
            // prevKey 0.
            val list = all ?: withContext(Dispatchers.IO) { items() }.also { all = it }
            val start = params.key ?: 0
            val end = minOf(start + params.loadSize, list.size)
            return LoadResult.Page(
                data = list.subList(start, end),
                prevKey = if (start == 0) null else maxOf(0, start - params.loadSize),
                nextKey = if (end >= list.size) null else end
            )
        }

        /**
         * With no refresh key, a refresh always starts again from index 0.
         */
        override fun getRefreshKey(state: PagingState<Int, JSONObject>): Int? = null
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
