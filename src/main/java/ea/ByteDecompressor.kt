/*
 * Inflates a zlib-wrapped deflate byte array and reads the whole result as UTF-8 text.
 */
package ea

import java.util.zip.InflaterInputStream

// zlib (deflate) bodies
object ByteDecompressor {
    @JvmStatic
    fun decompress(bytes: ByteArray): String =
        InflaterInputStream(bytes.inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
}
