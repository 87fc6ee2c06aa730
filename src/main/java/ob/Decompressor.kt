package ob

import java.util.zip.GZIPInputStream

// gzip bodies and cache files
object Decompressor {
    @JvmStatic
    fun decompress(bytes: ByteArray): String =
        GZIPInputStream(bytes.inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
}
