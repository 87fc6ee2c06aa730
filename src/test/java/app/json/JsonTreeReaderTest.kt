/*
 * Checks that JsonTreeReader builds the expected tree from a small text and that a token which
 * cannot start an element fails with the reader's message.
 */
package app.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ra.JsonTreeReader

class JsonTreeReaderTest {

    @Test
    fun readsATreeOfObjectsArraysPrimitivesAndNull() {
        val expected = buildJsonObject {
            putJsonArray("a") {
                add(1)
                add("x")
                addJsonObject { put("b", JsonNull) }
            }
            put("c", true)
        }
        // The surrounding spaces are skipped. The unquoted literal 1 equals add(1), because both
        // are non-string primitives with content "1".
        assertEquals(expected, JsonTreeReader(" {\"a\": [1, \"x\", {\"b\": null}], \"c\": true} ").read())
    }

    @Test
    fun aLeadingColonCannotBeginAnElement() {
        // ':' is TC_COLON, which is none of the four tokens that can start an element. The message
        // then gains " at position 0", so only its start is compared.
        val error = assertThrows(SerializationException::class.java) { JsonTreeReader(":1").read() }
        assertTrue(error.message!!.startsWith("Can't begin reading element, unexpected token"))
    }
}
