/*
 * Builds one ExoPlayer, holds it in a lazily created singleton, and feeds it a media source built
 * from a JSON description of the stream. createPlayer releases any earlier player and builds a new
 * one; prepareMedia dereferences that player, so createPlayer must run first. prepareMedia gathers
 * the user agent and request headers from the JSON, from a suffix on the url and from a configured
 * cookie. It then builds an OkHttp client with its own TLS context and passes it to
 * buildMediaSource. buildMediaSource chooses merged webm streams, HLS, DASH, a disk-cached
 * progressive source or a plain progressive source, in that order of preference.
 */
package app.player

import android.net.Uri
import android.os.Environment
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.sbox.mobile.brabevik.SboxApplication
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.sbox.leanback.utils.SboxNative
import core.AppConfig
import http.HttpBridge
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import storage.CacheHolder
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class MediaPlayerManager {

    /**
     * Null until createPlayer runs and again after releasePlayer. The player calls elsewhere use
     * !! inside catch-all blocks, so calls made while it is null do nothing to the player instead
     * of throwing.
     */
    var player: ExoPlayer? = null

    var state: MutableState<Int> = mutableStateOf(0)

    companion object SingletonHolder {
        // Double-checked locking: the outer null check skips the lock once the instance exists.
        // The inner check stops two threads that both saw null from each creating an instance.
        // @Volatile makes the published instance visible to other threads.
        @Volatile
        private var instance: MediaPlayerManager? = null

        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: MediaPlayerManager().also { instance = it }
            }
    }

    /**
     * ondemand picks the start thresholds. On demand, playback starts after 1500 ms is buffered
     * and resumes after a stall once 3000 ms is buffered. Otherwise these are 5000 ms and 10000
     * ms. In both cases the buffer is kept between 50 s and 100 s.
     */
    fun createPlayer(ondemand: Boolean, listener: Player.Listener): ExoPlayer {
        var ctx = SboxApplication.instance
        var renderersFactory = DefaultRenderersFactory(ctx).apply {
            // When an extension renderer and a platform renderer can both handle a format, the
            // extension renderer is tried first.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setAllowedVideoJoiningTimeMs(5000L)
        }

        // Re-applies the current selection parameters
        var trackSelector = DefaultTrackSelector(ctx)
        trackSelector.setParameters(trackSelector.buildUponParameters())

        val defaultTargetDurationMs = if (ondemand) 1500 else 5000
        // Resuming after a stall waits for twice the initial amount, so playback is less likely to
        // stall again right away.
        val defaultMinDurationMs = defaultTargetDurationMs * 2

        val minBufferMs = 50000
        val maxBufferMs = 100000
        val bufferForPlaybackMs = defaultTargetDurationMs
        val bufferForPlaybackAfterRebufferMs = defaultMinDurationMs

        // setBufferDurationsMs checks that the durations are in order
        var loadControl = DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs)
            .setPrioritizeTimeOverSizeThresholds(true).build()

        // The old player is stopped and released before the field is replaced. Listeners added to
        // the old player are not carried over; only the listener passed here is attached to the
        // new one.
        releasePlayer()

        var playerBuilder = ExoPlayer
            .Builder(ctx, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)

        player = playerBuilder.build()
        player!!.addListener(listener)
        // Playback begins on its own once prepareMedia has prepared a source and enough is
        // buffered.
        player!!.setPlayWhenReady(true)
        return player!!
    }

    /**
     * Reads "url" (falling back to "realUrl"), "headers", "adaptiveFormats", "isHls" and
     * "useCachePlay" from contents. Only the OkHttp client setup can throw out of this method;
     * every other failure is swallowed.
     */
    fun prepareMedia(contents: JSONObject) {
        try {
            // Stops what is playing before the source is swapped. The catch keeps a missing player
            // from aborting the method.
            player!!.stop()
        } catch (ex: Exception) {
        }

        val headermap = HashMap<String, String>()
        // This default user agent is replaced by a "user-agent" entry, in any letter case, from
        // the headers object or from the url suffix. The url suffix is read later, so it wins.
        var useragent = HttpBridge.get().userAgent
        var url = ""
        try { if (!contents.isNull("url")) url = contents.getString("url") } catch (ex: Exception) { }
        if (url.isEmpty()) {
            // realUrl is read only when url is missing, null or empty.
            try { if (!contents.isNull("realUrl")) url = contents.getString("realUrl") } catch (ex: Exception) { }
        }

        var headers: JSONObject? = null
        try { if (!contents.isNull("headers")) headers = contents.getJSONObject("headers") } catch (ex: Exception) { }

        var error = false

        try {
            if ((headers != null) && (headers.length() > 0)) {
                headers.keys().forEach {
                    // The user agent is kept apart because it goes to setUserAgent on the data
                    // source factory. Every other header keeps its original name casing.
                    if (it.lowercase() != "user-agent") {
                        headermap[it] = headers.getString(it)
                    } else {
                        useragent = headers.getString(it)
                    }
                }
            }
        } catch (ex: Exception) {
            // On a failure, headers read before it stay in headermap, but the url-suffix parsing
            // below is skipped.
            error = true
        }

        // Extra headers may follow the url as "url|name=value&name=value"
        if (!error) {
            try {
                val splitted = url.split("|").toTypedArray()
                if (splitted.size > 1) {
                    url = splitted[0]
                    try {
                        val metadata = splitted[1].split("&").toTypedArray()
                        for (i in metadata.indices) {
                            val item = metadata[i].split("=").toTypedArray()
                            var value = ""
                            // Pieces after the first "=" are joined back, so "k=a=b" gives name
                            // "k" and value "a=b". A pair with no "=" gets an empty value.
                            for (i2 in 1 until item.size) {
                                if (value.isNotEmpty()) {
                                    value += "="
                                }
                                value += item[i2]
                            }
                            // Decodes %XX escapes and turns "+" into a space. A malformed escape
                            // throws to the inner catch, which drops that pair and every later one
                            // while keeping earlier pairs.
                            value = URLDecoder.decode(value)
                            if (item[0].lowercase() != "user-agent") {
                                headermap[item[0]] = value
                            } else {
                                useragent = value
                            }
                        }
                    } catch (ex: Exception) { }
                }
            } catch (ex: Exception) { }
        }

        val appSettings = AppConfig.instance.config
        var cookiePc = ""
        try { if (!appSettings.isNull("cotPc")) cookiePc = appSettings.getString("cotPc") } catch (ex: Exception) { }
        // The configured value is added as a cot_pc cookie. Example: Cookie "a=1" and cotPc "xyz"
        // give "a=1; cot_pc=xyz". With no Cookie header, the result is just "cot_pc=xyz".
        if (cookiePc.isNotEmpty()) {
            //Get the current cookies on the headers and add cookie to the header
            var currentCookie = ""
            if (headermap.containsKey("Cookie")) {
                currentCookie = headermap["Cookie"] + "; "
            }
            headermap["Cookie"] = "${currentCookie}cot_pc=${cookiePc}"
        }

        val uri = Uri.parse(url)

        val advancedHeaders = HashMap<String, String>()
        advancedHeaders.clear()
        advancedHeaders.putAll(headermap)

        val context = SboxApplication.instance
        val applicationContext = context.applicationContext
        val sdkVersion = Util.SDK_INT
        val telephonyManager = context.getSystemService("phone") as TelephonyManager?
        var networkCountryIso = telephonyManager?.networkCountryIso
        if (telephonyManager == null || TextUtils.isEmpty(networkCountryIso)) {
            networkCountryIso = Locale.getDefault().country
        }

        // Initial bitrate estimates per network type for the device's country
        DefaultBandwidthMeter.Builder(applicationContext).setResetOnNetworkTypeChange(false).build()

        val loggingInterceptor = HttpLoggingInterceptor()
        // The interceptor is attached but logs nothing at this level.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        // Cookies set by stream servers are sent back on later requests and persisted through
        // shared preferences.
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(SboxApplication.instance))

        val okHttpClient: OkHttpClient
        // Any failure while setting up TLS or building the client is rethrown as a
        // RuntimeException to the caller. This is the only error prepareMedia does not swallow.
        try {
            val trustManagers = arrayOf<TrustManager>(PlayerTrustManager())
            // Falls back to a context without the client certificate when it cannot be loaded
            val socketFactory = try {
                keyedSocketFactory(trustManagers)
            } catch (e: Exception) {
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustManagers, SecureRandom())
                sslContext.socketFactory
            }
            // Both the TLS context and the hostname check come from the player's own classes, and
            // connects and reads each time out after 30 seconds.
            okHttpClient = OkHttpClient.Builder()
                .sslSocketFactory(socketFactory, trustManagers[0] as X509TrustManager)
                .hostnameVerifier(PlayerHostnameVerifier)
                .addInterceptor(loggingInterceptor)
                .cookieJar(cookieJar)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        // Every request made by the chosen media source carries headermap and the resolved user
        // agent.
        val httpFactory = OkHttpDataSource.Factory(okHttpClient).setUserAgent(useragent).setDefaultRequestProperties(headermap)

        //DATA SOURCE FACTORY
        val dashDataSourceFactory = DefaultDashChunkSource.Factory(httpFactory)

        // Receives the url with any "|" suffix removed, alongside the original contents.
        val source = buildMediaSource(contents, url, uri, httpFactory, dashDataSourceFactory)
        try {
            // Failures here are swallowed, so with no player or a rejected source the call simply
            // returns.
            player!!.setMediaSource(source)
            player!!.prepare()
        } catch (ex: Exception) { }
    }

    /**
     * Asks the native library for base64 key store data and its password, loads them as PKCS12 and
     * builds an SSL context that presents the key store's keys. Only JSONException from building
     * the request is caught here. Decode failures, load failures and a null password (through !!)
     * propagate, and prepareMedia then falls back to a context without keys. If no data was
     * obtained, KeyStore.load(null, …) creates an empty store.
     */
    private fun keyedSocketFactory(trustManagers: Array<TrustManager>): SSLSocketFactory {
        var keyManagerFactory = KeyManagerFactory.getInstance("X509")
        var keyStore = KeyStore.getInstance("PKCS12")

        var certb64: ByteArrayInputStream? = null
        var sc = JSONObject()
        try {
            sc.put("function", "system.cf")
            var cx = SboxNative.getInstance().sboxJniCall(sc.toString())
            var sb64a = android.util.Base64.decode(cx, android.util.Base64.DEFAULT)
            certb64 = ByteArrayInputStream(sb64a)
        } catch (e: JSONException) {
        }

        var certpass: String? = null
        sc = JSONObject()
        try {
            sc.put("function", "system.cfp")
            certpass = SboxNative.getInstance().sboxJniCall(sc.toString())
        } catch (e: JSONException) {
        }

        keyStore.load(certb64, certpass!!.toCharArray())
        keyManagerFactory.init(keyStore, null)

        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(keyManagerFactory.keyManagers, trustManagers, SecureRandom())
        return sslContext.socketFactory
    }

    /**
     * Order of preference: adaptiveFormats, then HLS (isHls or a path ending in m3u8), then DASH
     * (path ending in mpd), then a cached progressive source when useCachePlay is set, then a
     * plain progressive source.
     */
    private fun buildMediaSource(contents: JSONObject, url: String, uri: Uri,
                                 httpDataSourceFactory: OkHttpDataSource.Factory,
                                 dashDataSourceFactory: DefaultDashChunkSource.Factory): BaseMediaSource {
        try {
            // Throws when contents has no adaptiveFormats. The outermost catch then lets selection
            // continue with the url-based checks below.
            val adaptiveFormats = contents.getJSONArray("adaptiveFormats")
            val mediaSources = ArrayList<MediaSource>()
            try {
                var audioAdded = false
                var videoAdded = false
                for (i in 0 until adaptiveFormats.length()) {
                    try {
                        val format = adaptiveFormats.getJSONObject(i)
                        val mime = format.getString("mimeType")!!
                        // Drops the parameters, so "video/webm; codecs=\"vp9\"" becomes
                        // "video/webm". Any type other than webm video or audio is skipped.
                        val type = mime.split(";").toTypedArray()[0]
                        // One video stream below 720p and one audio stream
                        if (type == "video/webm") {
                            if (videoAdded) {
                                continue
                            }
                            // Heights of 720 and 1080 are skipped and 480 is taken. The first
                            // qualifying entry in array order wins. A missing height throws and
                            // skips the entry.
                            if (format.getInt("height") >= 720) {
                                continue
                            }
                        } else if (type == "audio/webm") {
                            if (audioAdded) {
                                continue
                            }
                        } else {
                            continue
                        }

                        val progressiveMedia = try {
                            val mediaItem = MediaItem.Builder()
                                .setUri(format.getString("url"))
                                .setMimeType(type)
                                .setMediaId(format["itag"].toString())
                                .setTag(null)
                                .build()
                            ProgressiveMediaSource.Factory(httpDataSourceFactory)
                                .createMediaSource(mediaItem)
                        } catch (ex: Exception) { null }
                        // If building the source failed, !! throws into the per-item catch, so the
                        // entry is skipped and its flag stays unset.
                        mediaSources.add(progressiveMedia!!)
                        // A stream counts as added only once its source is built
                        if (type == "video/webm") videoAdded = true else audioAdded = true
                    } catch (_e: Exception) { }
                }

                // When the list lacks either a video or an audio stream, the plain url is played
                // instead, checking whether to keep loading every 1024 bytes. If that fails,
                // whatever was collected is merged.
                if (!videoAdded || !audioAdded) {
                    try {
                        return ProgressiveMediaSource.Factory(httpDataSourceFactory)
                            .setContinueLoadingCheckIntervalBytes(1024)
                            .createMediaSource(MediaItem.fromUri(url))
                    } catch (e: Exception) { }
                }
            } catch (e: Exception) { }

            try {
                // Plays the chosen video and audio sources side by side as one timeline.
                return MergingMediaSource(*mediaSources.toTypedArray())
            } catch (e: Exception) { }
        } catch (ex: Exception) { }

        var forceHlsStream = false
        try { forceHlsStream = contents.getBoolean("isHls") } catch (ex: Exception) { }

        val flast = uri.lastPathSegment
        // lastPathSegment excludes the query string, so ".../index.m3u8?t=1" still counts as HLS.
        // isHls forces HLS regardless of the path.
        if ((forceHlsStream) || ((flast != null) && (flast.endsWith("m3u8")))) {
            // Non-IDR keyframes in TS segments may be treated as sync points. The true argument
            // exposes CEA-608 caption tracks even when the playlist declares none.
            val hlsExtractorFactory = DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true)
            return HlsMediaSource.Factory(httpDataSourceFactory)
                .setExtractorFactory(hlsExtractorFactory)
                .createMediaSource(
                    MediaItem.Builder().setUri(uri)
                    .setMimeType("application/x-mpegURL").setTag(null).build())
        }
        // A plain suffix match with no dot required. The chunk factory loads segments, and the
        // HTTP factory loads the manifest.
        if ((flast != null) && (flast.endsWith("mpd"))) {
            return DashMediaSource.Factory(
                dashDataSourceFactory,
                httpDataSourceFactory
            ).createMediaSource(
                MediaItem.Builder().setUri(uri)
                .setMimeType("application/dash+xml").setTag(null).build())
        }

        var useCachePlay = false
        try { useCachePlay = contents.getBoolean("useCachePlay") } catch (ex: Exception) { }
        if (useCachePlay) {
            val cacheContext = SboxApplication.instance
            // The cache is kept in CacheHolder so later calls reuse it, since a second SimpleCache
            // on the same folder would throw.
            var cacheInstance = CacheHolder.cache
            if (cacheInstance == null) {
                // 200 MB on external storage, 50 MB in internal cache otherwise
                if (Environment.getExternalStorageState() == "mounted") {
                    val evictor = LeastRecentlyUsedCacheEvictor(209715200L)
                    val databaseProvider = StandaloneDatabaseProvider(cacheContext)
                    val cacheDir = File(cacheContext.externalCacheDir, "media")
                    cacheInstance = SimpleCache(cacheDir, evictor, databaseProvider)
                } else {
                    val evictor = LeastRecentlyUsedCacheEvictor(52428800L)
                    val databaseProvider = StandaloneDatabaseProvider(cacheContext)
                    val cacheDir = File(cacheContext.cacheDir, "media")
                    cacheInstance = SimpleCache(cacheDir, evictor, databaseProvider)
                }
                CacheHolder.cache = cacheInstance
            }
            val cacheFactory = CacheDataSource.Factory()
            cacheFactory.setCache(cacheInstance)
            cacheFactory.setUpstreamDataSourceFactory(httpDataSourceFactory)
            // Cached bytes are read first. Missing ranges are fetched through the HTTP factory and
            // written into the cache, and the least recently used content is evicted beyond the
            // size limit.
            return ProgressiveMediaSource.Factory(cacheFactory)
                .setContinueLoadingCheckIntervalBytes(32 * 1024)
                .createMediaSource(MediaItem.Builder().setUri(uri).setCustomCacheKey(url).build())
        }

        // Used when no earlier case applies; it checks whether to keep loading every 32 KiB.
        return ProgressiveMediaSource.Factory(
            httpDataSourceFactory
        ).setContinueLoadingCheckIntervalBytes(
            32 * 1024
        ).createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * Does nothing when there is no player, because the first !! throws into the catch. If stop or
     * clearMediaItems throws, the field keeps the old player.
     */
    fun releasePlayer() {
        try {
            player!!.stop()
            player!!.clearMediaItems()
            player!!.release()
            player = null
        } catch (ex: Exception) { }
    }

}
