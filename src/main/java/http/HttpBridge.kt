/*
 * Builds one shared HTTP client from a user agent and base URL that a native call returns, and
 * uses it to fetch a URL described by a JSON object. fetchBody reads the url, optional headers and
 * an optional "nucm" flag. Unless that flag turns cookies off, it adds the stored cookie string
 * from CookieCache, runs the request, saves any Set-Cookie headers and decodes the body through
 * decodeBody. parseHeaders turns cookie header strings into a JSON object, and get() hands out the
 * single instance that the constructor sets up.
 */
package http

import app.sbox.mobile.brabevik.SboxApplication

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.sbox.leanback.utils.SboxNative

import ea.ByteDecompressor

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit

import ob.Decompressor

import org.json.JSONException
import org.json.JSONObject

import okhttp3.OkHttpClient

import okhttp3.logging.HttpLoggingInterceptor

import s8.CookieCache

import okhttp3.ConnectionPool

class HttpBridge {
    /**
     * Read from the native layer during init.
     */
    var userAgent: String? = null
    var client: OkHttpClient? = null
    /**
     * Set at the end of init; while it is null, fetchBody returns an empty string.
     */
    var call: HttpApi? = null

    // Tries each decompressor in turn and falls back to plain UTF-8 text
    private fun decodeBody(respData: ByteArray): String {
        // Each step runs only if the one before throws. UTF-8 decoding replaces malformed bytes
        // instead of throwing, so decodeBody itself does not fail on bad data.
        return try {
            Decompressor.decompress(respData)
        } catch (unused: Exception) {
            try {
                ByteDecompressor.decompress(respData)
            } catch (unused: Exception) {
                String(respData, Charsets.UTF_8)
            }
        }
    }

    /**
     * Returns an empty string when there is no API, the url key is missing or the url is empty.
     */
    @Throws(JSONException::class)
    fun fetchBody(params: JSONObject): String {
        if (call == null) {
            return ""
        }
        if (!params.has("url")) {
            return ""
        }

        val url: String? = params.getString("url")
        if (url == null || url.length == 0) {
            return ""
        }

        val headerMap: HashMap<String, String> = HashMap<String, String>()
        var noCookies = false

        if (params.has("headers")) {
            val headersJson: JSONObject = params.getJSONObject("headers")
            val keys: Iterator<String> = headersJson.keys()
            while (keys.hasNext()) {
                val next = keys.next()
                // Each value is read with getString, so every header is sent as text.
                headerMap[next] = headersJson.getString(next)
            }
        }
        val instance = CookieCache.Companion
        val cookies: String? = instance.cookies

        try {
            // A value that is not a boolean also throws here and leaves noCookies false.
            noCookies = params.getBoolean("nucm")
        } catch (unused: java.lang.Exception) {
            // a missing flag keeps the stored cookies on
        }

        // Because this runs after the headers are copied, the stored cookie string replaces any
        // "Cookie" header given in params.
        if (!noCookies && cookies != null && cookies.isNotEmpty()) {
            headerMap["Cookie"] = cookies
        }

        return try {
            // execute() is synchronous, so the calling thread blocks for up to the 30-second
            // timeouts.
            val response = call!!.fetch(url, headerMap).execute()
            if (response.isSuccessful) {
                // Saving the cookies before decoding lets later calls without "nucm" send them.
                instance.save(response.raw().headers("Set-Cookie"))
                decodeBody(response.body()!!.bytes())
            } else {
                val errorBody = decodeBody(response.errorBody()!!.bytes())
                try {
                    response.code()
                    ""
                } catch (unused: java.lang.Exception) {
                    errorBody
                }
            }
        } catch (e: java.lang.Exception) {
            e.message
            ""
        }
    }

    // Turns cookie header values into a name -> value object, skipping empty values
    @Throws(JSONException::class)
    fun parseHeaders(list: List<String>): JSONObject {
        val result = JSONObject()
        if (list.size != 0) {
            val it = list.iterator()
            while (it.hasNext()) {
                // Everything after the first ";" is dropped. For "a=b=c; Path=/", the first part
                // splits into a, b and c, which rebuilds to name "a" and value "b=c". "a=" and "a"
                // give empty values and are skipped, and a repeated name overwrites the earlier
                // value.
                val parts = it.next().split(";").toTypedArray()
                val nameValue = parts[0].split("=").toTypedArray()
                var name = nameValue[0]
                var value = ""
                var i = 1
                while (i < nameValue.size) {
                    if (value.isNotEmpty()) {
                        value += "="
                    }
                    value += nameValue[i]
                    i++
                }
                if (value.isNotEmpty()) {
                    result.put(name, value)
                }
            }
        }
        return result
    }

    companion object {
        /**
         * Volatile makes the fast path in get() see a fully published reference.
         */
        @Volatile
        var instance: HttpBridge? = null

        // Lazily creates the shared bridge with double-checked locking
        fun get(): HttpBridge {
            instance?.let { return it }
            synchronized(this) {
                var bridge = instance
                if (bridge == null) {
                    bridge = HttpBridge()
                    instance = bridge
                }
                return bridge
            }
        }
    }

    init {
        // User agent and base URL come from the native layer
        val json = JSONObject()
        json.put("function", "http.getUserAgent")
        userAgent = SboxNative.getInstance().sboxJniCall(json.toString())
        // Reusing the object replaces the earlier "function" value.
        json.put("function", "http.getBaseUrl")
        val baseUrl = SboxNative.getInstance().sboxJniCall(json.toString())
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(SboxApplication.instance))
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(logging)
        // Keeps up to 32 idle connections for 5 minutes each.
        builder.connectionPool(ConnectionPool(32, 5L, TimeUnit.MINUTES))
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        client = builder.build()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.client(client!!)
        call = retrofitBuilder.build().create(HttpApi::class.java)
    }
}
