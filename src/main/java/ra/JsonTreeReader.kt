/*
 * Parses by recursive descent. Lexer moves a position through the text and names the next token by
 * its first character only. readArray and readObject loop over their members and hand each nested
 * value back to read(). Failures throw SerializationException with the lexer's position. read()
 * stops after one complete element and does not look past it.
 */
package ra

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * Reads a JSON text into a tree of JsonElement. JsonElementReader picks the reader of each
 * element by its leading token; read() runs it through a DeepRecursiveFunction.
 */
class JsonTreeReader(text: String) {

    /**
     * Shared by every read step and public so that JsonElementReader can peek through it; all
     * reads advance the same position.
     */
    val lexer = Lexer(text)

    /**
     * The reference has the form (scope, Unit) -> Any and is cast to the receiver form that
     * DeepRecursiveFunction takes. The cast holds because every branch of invoke returns a
     * JsonElement or throws.
     */
    @Suppress("UNCHECKED_CAST")
    private val element = DeepRecursiveFunction(
        JsonElementReader(this, null)::invoke as suspend DeepRecursiveScope<Unit, JsonElement>.(Unit) -> JsonElement
    )

    /**
     * Each call parses one element from the lexer's current position. Nested arrays and objects
     * call it again through readArray and readObject.
     */
    fun read(): JsonElement = element(Unit)

    // A string, or a literal: null, a boolean or a number, kept as written
    @OptIn(ExperimentalSerializationApi::class)
    fun readValue(isString: Boolean): JsonPrimitive {
        // "null" becomes JsonNull. Any other literal, such as true or 1.0, stays an unquoted
        // literal spelled exactly as written.
        if (isString) return JsonPrimitive(lexer.string())
        val literal = lexer.literal()
        return if (literal == "null") JsonNull else JsonUnquotedLiteral(literal)
    }

    // An array
    fun readArray(): JsonElement {
        val items = ArrayList<JsonElement>()
        lexer.consume(TC_BEGIN_LIST)
        // An empty array needs this check: without it the loop would call read() on ']' and fail.
        if (lexer.peekNextToken() == TC_END_LIST) {
            lexer.consume(TC_END_LIST)
            return JsonArray(items)
        }
        while (true) {
            items.add(read())
            // A missing comma ends the loop and the closing bracket is then required. For "[1 2]",
            // the token after 1 is TC_OTHER, so consume(TC_END_LIST) fails with "Unexpected
            // token".
            if (lexer.peekNextToken() != TC_COMMA) break
            lexer.consume(TC_COMMA)
        }
        lexer.consume(TC_END_LIST)
        return JsonArray(items)
    }

    // An object
    fun DeepRecursiveScope<Unit, JsonElement>.readObject(): JsonElement {
        // LinkedHashMap keeps members in text order. A repeated key overwrites the earlier value
        // but keeps its first place.
        val members = LinkedHashMap<String, JsonElement>()
        lexer.consume(TC_BEGIN_OBJ)
        if (lexer.peekNextToken() == TC_END_OBJ) {
            lexer.consume(TC_END_OBJ)
            return JsonObject(members)
        }
        while (true) {
            // Property names must be quoted strings; a bare word or a number as a key fails here.
            if (lexer.peekNextToken() != TC_STRING) lexer.fail("Expected a property name")
            val key = lexer.string()
            lexer.consume(TC_COLON)
            members[key] = read()
            if (lexer.peekNextToken() != TC_COMMA) break
            lexer.consume(TC_COMMA)
        }
        lexer.consume(TC_END_OBJ)
        return JsonObject(members)
    }

    class Lexer(private val source: String) {
        /**
         * Index of the next unread character; it only ever moves forward.
         */
        private var position = 0

        private fun skipWhitespace() {
            while (position < source.length && source[position].isWhitespace()) position++
        }

        // The token that comes next, without taking it
        fun peekNextToken(): Byte {
            skipWhitespace()
            // At the end of the text the token is TC_EOF. No consume call expects it, so a
            // truncated text fails at its length.
            if (position >= source.length) return TC_EOF
            // Any character not listed, such as a digit, a letter or '-', counts as TC_OTHER, and
            // literal() later reads it up to a delimiter.
            return when (source[position]) {
                '"' -> TC_STRING
                ',' -> TC_COMMA
                ':' -> TC_COLON
                '{' -> TC_BEGIN_OBJ
                '}' -> TC_END_OBJ
                '[' -> TC_BEGIN_LIST
                ']' -> TC_END_LIST
                else -> TC_OTHER
            }
        }

        /**
         * The message ends with the index reached, for example "Unexpected token at position 3".
         */
        fun fail(message: String): Nothing = throw SerializationException("$message at position $position")

        /**
         * Every token consume takes is one character long, so a single increment steps past it.
         */
        fun consume(token: Byte) {
            if (peekNextToken() != token) fail("Unexpected token")
            position++
        }

        /**
         * Takes the opening quote, then copies characters until an unescaped quote. Reaching the
         * end of the text first fails as unterminated.
         */
        fun string(): String {
            consume(TC_STRING)
            val out = StringBuilder()
            while (true) {
                if (position >= source.length) fail("Unterminated string")
                val c = source[position++]
                when {
                    c == '"' -> return out.toString()
                    c != '\\' -> out.append(c)
                    else -> {
                        if (position >= source.length) fail("Unterminated string")
                        when (val e = source[position++]) {
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // The four hex digits must all lie inside the text.
                                if (position + 4 > source.length) fail("Invalid escape")
                                out.append(source.substring(position, position + 4).toInt(16).toChar())
                                position += 4
                            }
                            else -> out.append(e)
                        }
                    }
                }
            }
        }

        fun literal(): String {
            skipWhitespace()
            val start = position
            // A literal runs up to whitespace or a structural character, so "true," gives "true"
            // and leaves the comma for the caller.
            while (position < source.length && !source[position].isWhitespace() && source[position] !in ",:{}[]\"") position++
            if (start == position) fail("Expected a literal")
            return source.substring(start, position)
        }
    }

    /**
     * Token codes that peekNextToken returns and that JsonElementReader and the readers compare
     * against; TC_OTHER covers every character without its own code.
     */
    companion object {
        const val TC_OTHER: Byte = 0
        const val TC_STRING: Byte = 1
        const val TC_COMMA: Byte = 4
        const val TC_COLON: Byte = 5
        const val TC_BEGIN_OBJ: Byte = 6
        const val TC_END_OBJ: Byte = 7
        const val TC_BEGIN_LIST: Byte = 8
        const val TC_END_LIST: Byte = 9
        const val TC_EOF: Byte = 10
    }
}
