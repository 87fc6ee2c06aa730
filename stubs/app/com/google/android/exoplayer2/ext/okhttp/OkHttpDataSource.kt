/*
 * STAND-IN for ExoPlayer's OkHttp extension (extension-okhttp is served at no 2.x version here):
 * a DataSource that makes ExoPlayer's requests through the app's own OkHttp client, with the
 * factory's user agent and default headers, and byte ranges for positioned reads.
 */
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.InputStream

/**
 * It extends BaseDataSource only, so unlike the library class it is not an HttpDataSource and has
 * no per-request header setters.
 */
class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val requestProperties: Map<String, String>
) : BaseDataSource(true) {

    private var response: Response? = null
    private var stream: InputStream? = null
    private var bytesRemaining = C.LENGTH_UNSET.toLong()

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // Every request is a GET; the DataSpec's HTTP method and body are ignored, unlike the
        // library, which sends them.
        val request = Request.Builder().url(dataSpec.uri.toString())
        requestProperties.forEach { (name, value) -> request.header(name, value) }
        dataSpec.httpRequestHeaders.forEach { (name, value) -> request.header(name, value) }
        userAgent?.let { request.header("User-Agent", it) }
        val ranged = dataSpec.length != C.LENGTH_UNSET.toLong()
        if (dataSpec.position != 0L || ranged) {
            request.header("Range", "bytes=${dataSpec.position}-" + if (ranged) "${dataSpec.position + dataSpec.length - 1}" else "")
        }
        val answer = callFactory.newCall(request.build()).execute()
        response = answer
        if (!answer.isSuccessful) {
            val headers = answer.headers.toMultimap()
            answer.close()
            response = null
            throw HttpDataSource.InvalidResponseCodeException(answer.code, answer.message, null, headers, dataSpec, ByteArray(0))
        }
        val body = answer.body!!
        val input = body.byteStream()
        stream = input
        // A server that ignores the range answers 200 from the start: skip to the position
        if (answer.code == 200 && dataSpec.position > 0) {
            var skip = dataSpec.position
            while (skip > 0) {
                val skipped = input.skip(skip)
                if (skipped <= 0) break
                skip -= skipped
            }
        }
        bytesRemaining = when {
            ranged -> dataSpec.length
            body.contentLength() == -1L -> C.LENGTH_UNSET.toLong()
            answer.code == 200 -> body.contentLength() - dataSpec.position
            else -> body.contentLength()
        }
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val wanted = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), bytesRemaining).toInt()
        val read = stream!!.read(buffer, offset, wanted)
        if (read == -1) return C.RESULT_END_OF_INPUT
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = response?.request?.url?.toString()?.let(Uri::parse)

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

    override fun close() {
        if (response != null) {
            response?.close()
            response = null
            stream = null
            transferEnded()
        }
    }

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null
        private val defaultRequestProperties = HashMap<String, String>()

        fun setUserAgent(userAgent: String?): Factory {
            this.userAgent = userAgent
            return this
        }

        fun setDefaultRequestProperties(properties: Map<String, String>): Factory {
            defaultRequestProperties.clear()
            defaultRequestProperties.putAll(properties)
            return this
        }

        /**
         * No transfer listener is attached, since this factory has no setter for one, unlike the
         * library's factory.
         */
        override fun createDataSource() = OkHttpDataSource(callFactory, userAgent, HashMap(defaultRequestProperties))
    }
}
