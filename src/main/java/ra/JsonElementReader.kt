package ra

import kotlin.coroutines.Continuation

import kotlinx.serialization.json.JsonElement as g_2

class n_2(
    private val outer: JsonTreeReader,
    completion: Continuation<in n_2>?
) {

    // Reads one element by its leading token; objects go through the deep-recursive scope
    suspend operator fun invoke(scope: DeepRecursiveScope<Unit, g_2>, unit: Unit): Any {
        val token: Byte = outer.a.u()
        if (token.toInt() == 1) {
            return outer.d(true)
        }
        if (token.toInt() == 0) {
            return outer.d(false)
        }
        if (token.toInt() == 6) {
            return with(outer) { scope.a() }
        }

        // Any token other than 0, 1, 6 or 8 ends in the reader's error, with no element read.
        return if (token.toInt() != 8) {
            outer.a.q("Can't begin reading element, unexpected token")
        } else {
            outer.c()
        }
    }
}
