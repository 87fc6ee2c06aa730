package ra

import kotlin.coroutines.Continuation

import kotlinx.serialization.json.JsonElement

class JsonElementReader(
    private val outer: JsonTreeReader,
    completion: Continuation<JsonElementReader>?
) {

    // Reads one element by its leading token; objects go through the deep-recursive scope
    suspend operator fun invoke(scope: DeepRecursiveScope<Unit, JsonElement>, unit: Unit): Any {
        val token: Byte = outer.lexer.peekNextToken()
        if (token == JsonTreeReader.TC_STRING) {
            return outer.readValue(true)
        }
        if (token == JsonTreeReader.TC_OTHER) {
            return outer.readValue(false)
        }
        if (token == JsonTreeReader.TC_BEGIN_OBJ) {
            return with(outer) { scope.readObject() }
        }

        // Any token other than a string, a literal, an object or an array ends in the reader's error.
        return if (token != JsonTreeReader.TC_BEGIN_LIST) {
            outer.lexer.fail("Can't begin reading element, unexpected token")
        } else {
            outer.readArray()
        }
    }
}
