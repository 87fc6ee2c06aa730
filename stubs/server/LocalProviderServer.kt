/*
 * STAND-IN for the servers the app talks to, for tests and the README's start: one local HTTP
 * server on the address of the shipped settings' provider. It serves, from the data files beside
 * it, the Xtream player_api.php actions the app calls (credentials checked), the live and movie
 * urls it plays (an HLS playlist, a DASH manifest, files), virtual url resolution, TMDB's
 * recommendation pages and a trailer page with its player script. Every request is recorded.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Binds one JDK HttpServer, on four worker threads, to the host and port of the first server in
 * settings.json, and uses that entry's user and pass for every credential check. Each exchange is
 * added to requests before it is routed on its path. Repeated query keys keep their last value,
 * and multi-valued headers are joined with commas. Paths that match no route get 404. start does
 * nothing while a server is running, and stop clears it so start can bind again.
 */
object LocalProviderServer {

    class Recorded(val path: String, val query: Map<String, String>, val headers: Map<String, String>)

    private val dataDir = File("stubs/server/data")
    private val provider = JSONObject(File("src/main/assets/settings.json").readText()).getJSONArray("servers").getJSONObject(0)
    val baseUrl = "http://${provider.getString("host")}/"
    val requests = CopyOnWriteArrayList<Recorded>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val uri = URI(baseUrl)
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun requestsTo(pathPart: String) = requests.filter { pathPart in it.path }

    private fun data(name: String) = File(dataDir, name).readText()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        requests.add(Recorded(path, query, exchange.requestHeaders.mapValues { it.value.joinToString(", ") }))
        val user = provider.getString("user")
        val pass = provider.getString("pass")
        val parts = path.trim('/').split("/")
        when {
            path == "/player_api.php" ->
                if (query["username"] != user || query["password"] != pass) send(exchange, 200, "{\"user_info\":{\"auth\":0}}")
                else send(exchange, 200, xtream(query))
            (parts[0] == "live" || parts[0] == "movie") && parts.size == 4 ->
                if (parts[1] != user || parts[2] != pass) send(exchange, 401, "")
                else media(exchange, parts[3])
            parts[0] == "media" -> media(exchange, parts.last())
            parts[0] == "resolve" -> send(exchange, 200, JSONObject().put("url", "${baseUrl}live/$user/$pass/201.m3u8").toString())
            path.startsWith("/3/movie/") -> recommendations(exchange, parts[2], query["page"]?.toIntOrNull() ?: 1)
            path == "/watch" -> trailerPage(exchange, query["v"] ?: "")
            path.endsWith("/base.js") -> send(exchange, 200, data("base.js"), "text/javascript")
            parts[0] == "bridge" -> bridge(exchange, parts.getOrElse(1) { "" })
            else -> send(exchange, 404, "")
        }
    }

    private fun xtream(query: Map<String, String>): String = when (query["action"]) {
        "get_live_categories" -> data("live_categories.json")
        "get_live_streams" -> data("live_streams.json")
        "get_vod_categories" -> data("vod_categories.json")
        "get_vod_streams" -> data("vod_streams.json")
        "get_vod_info" -> JSONObject(data("vod_info.json")).optJSONObject(query["vod_id"] ?: "")?.toString() ?: "{\"info\":[]}"
        "get_short_epg" -> shortEpg(query["stream_id"] ?: "")
        else -> "[]"
    }

    // Hour-long programmes from half an hour ago, titles base64-encoded as Xtream sends them
    private fun shortEpg(streamId: String): String {
        val shows = JSONObject(data("epg.json")).optJSONArray(streamId) ?: JSONArray()
        val listings = JSONArray()
        var start = System.currentTimeMillis() / 1000 - 1800
        for (i in 0 until shows.length()) {
            val show = shows.getJSONObject(i)
            listings.put(
                JSONObject()
                    .put("title", Base64.getEncoder().encodeToString(show.getString("title").toByteArray()))
                    .put("description", Base64.getEncoder().encodeToString(show.getString("description").toByteArray()))
                    .put("start_timestamp", start.toString())
                    .put("stop_timestamp", (start + 3600).toString())
            )
            start += 3600
        }
        return JSONObject().put("epg_listings", listings).toString()
    }

    /**
     * Any other name gets 2048 ASCII '0' bytes, so segment0.ts lacks the 0x47 sync byte that a
     * real MPEG-TS segment starts with.
     */
    private fun media(exchange: HttpExchange, name: String) = when {
        name.endsWith(".m3u8") || name == "live-feed" -> send(exchange, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n${baseUrl}media/segment0.ts\n", "application/x-mpegURL")
        name.endsWith(".mpd") -> send(exchange, 200, "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"1\" bandwidth=\"100000\" codecs=\"avc1.42c01e\" width=\"320\" height=\"180\"><BaseURL>${baseUrl}media/dash-video.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>", "application/dash+xml")
        else -> send(exchange, 200, "0".repeat(2048), "application/octet-stream")
    }

    private fun recommendations(exchange: HttpExchange, movieId: String, page: Int) {
        val pages = JSONObject(data("tmdb_recommendations.json")).optJSONArray(movieId) ?: JSONArray().put(JSONArray())
        val ids = pages.optJSONArray(page - 1) ?: JSONArray()
        val results = JSONArray()
        for (i in 0 until ids.length()) results.put(JSONObject().put("id", ids.get(i)))
        // TMDB recommendation pages also carry total_results and full movie entries; here each
        // result holds only an id and total_results is absent.
        send(exchange, 200, JSONObject().put("page", page).put("total_pages", pages.length()).put("results", results).toString())
    }

    private fun trailerPage(exchange: HttpExchange, id: String) {
        val streaming = JSONObject(data("trailers.json")).optJSONObject(id) ?: return send(exchange, 404, "")
        send(exchange, 200, "<html><script>var cfg={\"jsUrl\":\"/s/player/local/base.js\"};var ytInitialPlayerResponse={\"streamingData\":$streaming};</script></html>", "text/html")
    }

    // Bodies in the encodings the HTTP bridge decodes; gzip also sets a cookie
    private fun bridge(exchange: HttpExchange, kind: String) {
        val text = "hello $kind".toByteArray()
        val out = java.io.ByteArrayOutputStream()
        when (kind) {
            "gzip" -> java.util.zip.GZIPOutputStream(out).use { it.write(text) }
            "zlib" -> java.util.zip.DeflaterOutputStream(out).use { it.write(text) }
            else -> out.write(text)
        }
        if (kind == "gzip") exchange.responseHeaders.add("Set-Cookie", "session=s1=x; Path=/")
        val bytes = out.toByteArray()
        exchange.sendResponseHeaders(if (kind == "error") 500 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
