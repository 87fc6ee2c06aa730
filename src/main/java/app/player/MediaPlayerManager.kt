package app.player

import android.net.Uri
import android.os.Environment
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.sbox.mobile.brabevik.SboxApplication
import cache.CacheInstance
import cache.CachedDataSource
import cache.LruEvictor
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.sbox.leanback.utils.SboxNative
import commands.CommandUtils
import database.CacheKeyProvider
import datasource.HttpDataSourceFactory
import encoding.Base64Decoder
import hls.HlsStreamExtractorFactory
import http.HttpClient
import mediasource.BaseSource
import mediasource.MergedSource
import mediasource.PlaybackSource
import mediasource.ProgressiveSource
import network.NetworkInterceptor
import org.json.JSONException
import org.json.JSONObject
import playback.BufferControl
import playback.MediaEntry
import playback.MediaSourceFactories
import playback.PlayerConfig
import playback.PlayerFactory
import playback.VideoPlayer
import selection.LoadControlConfig
import storage.CacheHolder
import text.ByteDecompressor
import upstream.BufferAllocator
import upstream.TrackSelectorConfig
import util.ClockProvider
import util.SdkUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class MediaPlayerManager {

    var player: VideoPlayer? = null

    var state: MutableState<Int> = mutableStateOf(0)

    companion object SingletonHolder {
        @Volatile
        private var instance: MediaPlayerManager? = null

        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: MediaPlayerManager().also { instance = it }
            }
    }

    fun createPlayer(ondemand: Boolean, listener: MediaSourceFactories.PlayerListener): PlayerFactory {
        var ctx = SboxApplication.context
        var playerConfig = PlayerConfig(ctx).apply {
            extensionMode = 2
            videoJoiningTimeMs = 5000L
        }

        // Re-applies the current selection parameters
        var loadControlConfig = LoadControlConfig()
        loadControlConfig.setLoadControlState(LoadControlConfig.LoadControlState(
            LoadControlConfig.LoadControlListener(loadControlConfig.stateReference.get())))

        val defaultTargetDurationMs = if (ondemand) 1500 else 5000
        val defaultMinDurationMs = defaultTargetDurationMs * 2

        val minBufferMs = 50000
        val maxBufferMs = 100000
        val bufferForPlaybackMs = defaultTargetDurationMs
        val bufferForPlaybackAfterRebufferMs = defaultMinDurationMs

        BufferControl.assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0")
        BufferControl.assertGreaterOrEqual(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0")
        BufferControl.assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs")
        BufferControl.assertGreaterOrEqual(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        BufferControl.assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs")

        var loadControl = BufferControl(BufferAllocator(),
            minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs,
            true, )

        releasePlayer()

        var factoryBuilder = PlayerFactory
            .PlayerFactoryBuilder(ctx, playerConfig)
            .setLoadControlConfig(loadControlConfig)
            .setLoadControl(loadControl)

        player = factoryBuilder.build()
        player!!.addListener(listener)
        player!!.setPlayWhenReady(true)
        return player!!
    }

    fun prepareMedia(contents: JSONObject) {
        try {
            player!!.stop()
        } catch (ex: Exception) {
        }

        val headermap = HashMap<String, String>()
        var useragent = CommandUtils.getInstance().userAgent
        var url = ""
        try { if (!contents.isNull("url")) url = contents.getString("url") } catch (ex: Exception) { }
        if (url.isEmpty()) {
            try { if (!contents.isNull("realUrl")) url = contents.getString("realUrl") } catch (ex: Exception) { }
        }

        var headers: JSONObject? = null
        try { if (!contents.isNull("headers")) headers = contents.getJSONObject("headers") } catch (ex: Exception) { }

        var error = false

        try {
            if ((headers != null) && (headers.length() > 0)) {
                headers.keys().forEach {
                    if (it.toLowerCase() != "user-agent") {
                        headermap[it] = headers.getString(it)
                    } else {
                        useragent = headers.getString(it)
                    }
                }
            }
        } catch (ex: Exception) {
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
                            for (i2 in 1 until item.size) {
                                if (value.isNotEmpty()) {
                                    value += "="
                                }
                                value += item[i2]
                            }
                            value = URLDecoder.decode(value)
                            if (item[0].toLowerCase() != "user-agent") {
                                headermap[item[0]] = value
                            } else {
                                useragent = value
                            }
                        }
                    } catch (ex: Exception) { }
                }
            } catch (ex: Exception) { }
        }

        val appSettings = AppConfig.getInstance().config
        var cookiePc = ""
        try { if (!appSettings.isNull("cotPc")) cookiePc = appSettings.getString("cotPc") } catch (ex: Exception) { }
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

        val context = SboxApplication.context
        val applicationContext = context.applicationContext
        val sdkVersion = SdkUtil.sdkInt
        val telephonyManager = context.getSystemService("phone") as TelephonyManager?
        var networkCountryIso = telephonyManager?.networkCountryIso
        if (telephonyManager == null || TextUtils.isEmpty(networkCountryIso)) {
            networkCountryIso = Locale.getDefault().country
        }

        // Initial bitrate estimates per network type for the device's country
        val networkFilter = TrackSelectorConfig.countryGroupIndices(ByteDecompressor.toUpperCase(networkCountryIso))
        val networkFilter2 = HashMap<Int, Long>(8)
        networkFilter2[0] = 1000000L
        val wifiBitrates = TrackSelectorConfig.wifiBitrates
        networkFilter2[2] = wifiBitrates[networkFilter[0]]
        networkFilter2[3] = TrackSelectorConfig.bitrates2g[networkFilter[1]]
        networkFilter2[4] = TrackSelectorConfig.bitrates3g[networkFilter[2]]
        networkFilter2[5] = TrackSelectorConfig.bitrates4g[networkFilter[3]]
        networkFilter2[10] = TrackSelectorConfig.bitrates5gNsa[networkFilter[4]]
        networkFilter2[9] = TrackSelectorConfig.bitrates5gSa[networkFilter[5]]
        networkFilter2[7] = wifiBitrates[networkFilter[0]]
        TrackSelectorConfig(applicationContext, networkFilter2, 2000, ClockProvider.systemClock, false)

        val networkInterceptor = NetworkInterceptor()
        networkInterceptor.level = 1
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(SboxApplication.context))

        val okHttpClient: HttpClient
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
            okHttpClient = HttpClient.Builder()
                .sslSocketFactory(socketFactory, trustManagers[0] as X509TrustManager)
                .hostnameVerifier(PlayerHostnameVerifier)
                .addInterceptor(networkInterceptor)
                .cookieJar(cookieJar)
                .connectTimeout()
                .readTimeout()
                .build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        val httpFactory = HttpDataSourceFactory(okHttpClient, useragent).apply {
            defaultRequestProperties.set(headermap)
        }

        //DATA SOURCE FACTORY
        val dashDataSourceFactory = DefaultDashChunkSource.Factory(httpFactory)

        val source = buildMediaSource(contents, url, uri, httpFactory, dashDataSourceFactory)
        try {
            player!!.setMediaSource(source)
        } catch (ex: Exception) { }
    }

    private fun keyedSocketFactory(trustManagers: Array<TrustManager>): SSLSocketFactory {
        var keyManagerFactory = KeyManagerFactory.getInstance("X509")
        var keyStore = KeyStore.getInstance("PKCS12")

        var certb64: ByteArrayInputStream? = null
        var sc = JSONObject()
        try {
            sc.put("function", "system.cf")
            var cx = SboxNative.getInstance().sboxJniCall(sc.toString())
            var sb64a = Base64Decoder.decode(cx)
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

    private fun buildMediaSource(contents: JSONObject, url: String, uri: Uri,
                                 httpDataSourceFactory: HttpDataSourceFactory,
                                 dashDataSourceFactory: DefaultDashChunkSource.Factory): BaseSource {
        try {
            val adaptiveFormats = contents.getJSONArray("adaptiveFormats")
            val mediaSources = ArrayList<PlaybackSource>()
            try {
                var audioAdded = false
                var videoAdded = false
                for (i in 0 until adaptiveFormats.length()) {
                    try {
                        val format = adaptiveFormats.getJSONObject(i)
                        val mime = format.getString("mimeType")!!
                        val type = mime.split(";").toTypedArray()[0]
                        // One video stream below 720p and one audio stream
                        if (type == "video/webm") {
                            if (videoAdded) {
                                continue
                            }
                            if (format.getInt("height") < 720) {
                                videoAdded = true
                            } else {
                                continue
                            }
                        } else if (type == "audio/webm") {
                            if (audioAdded) {
                                continue
                            }
                            audioAdded = true
                        } else {
                            continue
                        }

                        val progressiveMedia = try {
                            val mediaItem = MediaEntry.MediaItemBuilder()
                                .setUri(format.getString("url"))
                                .setMimeType(type)
                                .setMediaId(format["itag"].toString())
                                .setTag(null)
                                .build()
                            ProgressiveSource.ProgressiveMediaSourceFactory(httpDataSourceFactory)
                                .createMediaSource(mediaItem)
                        } catch (ex: Exception) { null }
                        mediaSources.add(progressiveMedia!!)
                    } catch (_e: Exception) { }
                }

                if (!videoAdded || !audioAdded) {
                    try {
                        return ProgressiveSource.ProgressiveMediaSourceFactory(httpDataSourceFactory)
                            .setContinueLoadingCheckIntervalBytes(1024)
                            .createMediaSource(Uri.parse(url))
                    } catch (e: Exception) { }
                }
            } catch (e: Exception) { }

            try {
                return MergedSource(*mediaSources.toTypedArray())
            } catch (e: Exception) { }
        } catch (ex: Exception) { }

        var forceHlsStream = false
        try { forceHlsStream = contents.getBoolean("isHls") } catch (ex: Exception) { }

        val flast = uri.lastPathSegment
        if ((forceHlsStream) || ((flast != null) && (flast.endsWith("m3u8")))) {
            val hlsExtractorFactory = HlsStreamExtractorFactory(1, true)
            return HlsMediaSource.Factory(httpDataSourceFactory)
                .setExtractorFactory(hlsExtractorFactory)
                .createMediaSource(
                    MediaEntry.MediaItemBuilder().setUri(uri)
                    .setMimeType("application/x-mpegURL").setTag(null).build())
        }
        if ((flast != null) && (flast.endsWith("mpd"))) {
            return DashMediaSource.Factory(
                dashDataSourceFactory,
                httpDataSourceFactory
            ).createMediaSource(
                MediaEntry.MediaItemBuilder().setUri(uri)
                .setMimeType("application/dash+xml").setTag(null).build())
        }

        var useCachePlay = false
        try { useCachePlay = contents.getBoolean("useCachePlay") } catch (ex: Exception) { }
        if (useCachePlay) {
            val cacheContext = SboxApplication.context
            var cacheInstance = CacheHolder.cache
            if (cacheInstance == null) {
                // 200 MB on external storage, 50 MB in internal cache otherwise
                if (Environment.getExternalStorageState() == "mounted") {
                    val evictor = LruEvictor(209715200L)
                    val databaseProvider = CacheKeyProvider(cacheContext)
                    val cacheDir = File(cacheContext.externalCacheDir, "media")
                    cacheInstance = CacheInstance(cacheDir, evictor, databaseProvider)
                } else {
                    val evictor = LruEvictor(52428800L)
                    val databaseProvider = CacheKeyProvider(cacheContext)
                    val cacheDir = File(cacheContext.cacheDir, "media")
                    cacheInstance = CacheInstance(cacheDir, evictor, databaseProvider)
                }
                CacheHolder.cache = cacheInstance
            }
            val cacheFactory = CachedDataSource.CacheDataSourceFactory()
            cacheFactory.cache = cacheInstance
            cacheFactory.upstreamFactory = httpDataSourceFactory
            return ProgressiveSource.ProgressiveMediaSourceFactory(cacheFactory)
                .setContinueLoadingCheckIntervalBytes(32 * 1024)
                .setCustomCacheKey(url)
                .createMediaSource(uri)
        }

        return ProgressiveSource.ProgressiveMediaSourceFactory(
            httpDataSourceFactory
        ).setContinueLoadingCheckIntervalBytes(
            32 * 1024
        ).createMediaSource(uri)
    }

    fun releasePlayer() {
        try {
            player!!.stop()
            player!!.clearMediaItems()
            player!!.release()
            player = null
        } catch (ex: Exception) { }
    }

}
