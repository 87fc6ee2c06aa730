/*
 * Fetches the provider's VOD categories and streams through xtCall. Each stream becomes a movie
 * item whose URL is built from the client's base URL, credentials, stream id and container
 * extension. Both lists are saved in the folder of xtMovieCate's file. The client's two movie
 * lists are then replaced and state is marked loaded.
 */
package app.vod

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import manager.ChannelDataManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * refreshCategories' job: loads the provider's VOD categories and all its movies, writes them as
 * xtMovieCate.json and xtMovie_all.json into the key's folder, fills the client's lists and sets
 * loaded.
 */
class CategoriesLoader(
    private val repository: VodRepository,
    private val ctx: Context,
    private val xtMovieCate: Ref.ObjectRef<File>,
    private val state: VodRepository.CacheState,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val movies = ArrayList<JSONObject>()
        // Any failed call, parse or write is swallowed. The movies parsed before the failure are
        // still published below.
        try {
            val categories = JSONArray(ChannelDataManager.xtCall(repository, "xt.getVodCategories", JSONObject()))
            val streams = JSONArray(ChannelDataManager.xtCall(repository, "xt.getVodStreams", JSONObject()))
            for (i in 0 until streams.length()) {
                val stream = streams.getJSONObject(i)
                val id = stream.optString("stream_id")
                // A stream without an extension falls back to mp4, so stream 42 ends in
                // movie/<user>/<pass>/42.mp4.
                val extension = stream.optString("container_extension", "mp4")
                movies.add(
                    JSONObject()
                        .put("id", id)
                        .put("name", stream.optString("name"))
                        .put("tmdbId", stream.optString("tmdb"))
                        .put("xtKey", repository.mKey)
                        .put("type", "xtMovie")
                        .put("thumb", stream.optString("stream_icon"))
                        .put("category", stream.optString("category_id"))
                        .put("url", "${repository.mBaseUrl}movie/${repository.mUser}/${repository.mPass}/$id.$extension")
                )
            }
            val folder = xtMovieCate.element.parentFile!!
            folder.mkdirs()
            xtMovieCate.element.writeText(categories.toString())
            File(folder, "xtMovie_all.json").writeText(JSONArray(movies).toString())
        } catch (e: Exception) {
        }
        // Runs even after a failure, so loaded turns true with whatever list was built, possibly
        // an empty one.
        repository.mMovies.clear()
        repository.mMovies.addAll(movies)
        repository.mMovieItems.clear()
        repository.mMovieItems.addAll(movies)
        state.loaded = true
    }
}
