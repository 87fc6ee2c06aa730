/*
 * Checks the VOD repository of the client xt1, which comes from the shipped settings, against the
 * local server. It covers the cache files and lists that refreshCategories writes, name search,
 * movie info, recommendations, item removal, and the empty results of a wrong password. Every test
 * but the last takes its client from ClientManager and waits until cacheState.loaded holds before
 * reading.
 */
package app.vod

import app.sbox.mobile.brabevik.SboxApplication
import manager.ClientManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import support.AppTest
import java.io.File

class VodRepositoryTest : AppTest() {

    // The app's client of the shipped settings, once its categories are loaded
    private fun client(): VodRepository {
        // The !! fails the test at once if the settings define no xt1 client.
        val client = ClientManager.getInstance().clients["xt1"]!!
        waitFor { client.cacheState.loaded }
        return client
    }

    private fun names(list: List<JSONObject>) = list.map { it.getString("name") }

    @Test
    fun refreshCategoriesWritesTheCacheFilesAndListsThemInOrder() {
        val client = client()
        val folder = File(SboxApplication.instance.filesDir, "xt1")
        assertTrue(File(folder, "xtMovieCate.json").exists())
        assertTrue(File(folder, "xtMovie_all.json").exists())
        val movies = client.loadCachedList("xtMovie_all")
        // The expected order is alphabetical ignoring case, so "inception" sits between "Drama
        // Night" and "Speed".
        assertEquals(listOf("Drama Night", "inception", "Speed", "The Matrix"), names(movies))
        val matrix = movies.last()
        assertEquals("xtMovie", matrix.getString("type"))
        assertEquals("603", matrix.getString("tmdbId"))
        // The stream url joins the local server, the demo user and password, and stream id 501.
        assertEquals("http://127.0.0.1:18765/movie/demo/demo-pass/501.mp4", matrix.getString("url"))
        assertEquals(4, client.mMovieItems.size)
    }

    @Test
    fun searchMoviesFindsPartOfANameIgnoringCase() {
        // "MA" matches inside "Drama" and "Matrix" but nowhere in "inception" or "Speed".
        assertEquals(listOf("Drama Night", "The Matrix"), names(client().searchMovies("MA")))
    }

    @Test
    fun getMovieInfoBuildsTheMediaInfo() {
        val client = client()
        val matrix = client.getMovieInfo(JSONObject().put("id", "501")).getJSONObject("mediaInfo")
        assertEquals("A hacker learns what the world is.", matrix.getString("plot"))
        assertEquals("https://image.tmdb.org/t/p/w780/matrix.jpg", matrix.getString("fanArt"))
        assertEquals("direct1", matrix.getString("trailer"))
        assertEquals("The Wachowskis", matrix.getString("director"))
        assertEquals("Keanu Reeves", matrix.getString("actor"))
        assertEquals("Action, Sci-Fi", matrix.getString("genres"))
        assertEquals(1999, matrix.getInt("year"))
        assertEquals(16, matrix.getInt("age"))
        assertEquals(136, matrix.getInt("duration"))
        // plot, cast and duration_secs stand in for the missing description, actors and duration
        val speed = client.getMovieInfo(JSONObject().put("id", "502")).getJSONObject("mediaInfo")
        assertEquals("A bus must not slow down.", speed.getString("plot"))
        assertEquals("Sandra Bullock", speed.getString("actor"))
        assertEquals(116, speed.getInt("duration"))
        // An info request without an id, or with an id that is not cached, gives an empty object.
        assertEquals(0, client.getMovieInfo(JSONObject()).length())
        assertEquals(0, client.getMovieInfo(JSONObject().put("id", "999")).length())
    }

    @Test
    fun getRecommendationsMatchesTheCachedMoviesOfEveryPage() {
        // Recommendations call fixed TMDB hosts, so their requests are first redirected to the
        // local server.
        routeBridgeToLocalServer()
        val found = client().getRecommendations(JSONObject().put("tmdbId", "603"))
        // The Matrix's tmdbId 603 gives inception and Speed, both found among the cached movies.
        assertEquals(listOf("inception", "Speed"), names(found))
    }

    @Test
    fun removeItemRemovesTheFirstItemWithThatId() {
        val client = client()
        // Speed (id 502) is removed, and the other three keep their order.
        client.removeItem(JSONObject().put("id", "502"))
        assertEquals(listOf("The Matrix", "inception", "Drama Night"), names(client.mMovieItems))
    }

    @Test
    fun aWrongPasswordGivesEmptyResults() {
        // Same host with a wrong password; the key "bad" names the folder that must end up without
        // a movie list file.
        val server = JSONObject().put("protocol", "http").put("host", "127.0.0.1:18765").put("user", "demo").put("pass", "wrong").put("key", "bad")
        val client = VodRepository(server)
        client.refreshCategories()
        waitFor { client.cacheState.loaded }
        // Even the empty query, which otherwise matches every name, finds nothing.
        assertTrue(client.searchMovies("").isEmpty())
        assertEquals(0, client.getMovieInfo(JSONObject().put("id", "501")).length())
        assertFalse(File(SboxApplication.instance.filesDir, "bad/xtMovie_all.json").exists())
    }
}
