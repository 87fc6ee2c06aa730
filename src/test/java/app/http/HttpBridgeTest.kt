/*
 * Calls HttpBridge.fetchBody against the local server's /bridge/ paths. It checks that request
 * headers are sent, that gzip, zlib and plain bodies are decoded, and that a stored cookie goes
 * out unless "nucm" is true. Error statuses and a missing or empty URL answer "". parseHeaders is
 * checked on its own.
 */
package app.http

import http.HttpBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import server.LocalProviderServer
import server.LocalProviderServer.requestsTo
import support.AppTest

class HttpBridgeTest : AppTest() {

    private fun fetch(kind: String, nucm: Boolean = false) = HttpBridge.get().fetchBody(
        JSONObject().put("url", "${LocalProviderServer.baseUrl}bridge/$kind").put("headers", JSONObject().put("X-App", "sbox")).put("nucm", nucm)
    )

    /**
     * Header names are matched ignoring case, on the last request the server saw for that path.
     */
    private fun header(kind: String, name: String) =
        requestsTo("/bridge/$kind").last().headers.entries.firstOrNull { it.key.equals(name, true) }?.value

    @Test
    fun fetchBodySendsHeadersDecodesBodiesAndKeepsCookies() {
        assertEquals("hello gzip", fetch("gzip"))
        assertEquals("sbox", header("gzip", "X-App"))
        assertEquals("hello zlib", fetch("zlib"))
        // A stored cookie is sent as name=value, and the value "s1=x" keeps its inner '='.
        assertEquals("session=s1=x", header("zlib", "Cookie"))
        assertEquals("hello plain", fetch("plain", nucm = true))
        assertNull(header("plain", "Cookie"))
    }

    @Test
    fun errorStatusesAndMissingUrlsAnswerEmpty() {
        assertEquals("", fetch("error"))
        assertEquals("", HttpBridge.get().fetchBody(JSONObject()))
        assertEquals("", HttpBridge.get().fetchBody(JSONObject().put("url", "")))
    }

    @Test
    fun parseHeadersKeepsEqualsInValuesAndSkipsEmptyOnes() {
        // Each header is split at its first '=', and attributes after ';' are dropped. "e=" has an
        // empty value and is left out.
        val cookies = HttpBridge.get().parseHeaders(listOf("t=a=b; Path=/", "e=; Path=/", "u=1"))
        assertEquals("{\"t\":\"a=b\",\"u\":\"1\"}", cookies.toString())
    }
}
