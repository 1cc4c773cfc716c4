package com.velvovik.internal

import org.json.JSONException
import org.json.JSONObject

/**
 * Writes JSON sequentially into [builder]: callers give keys and values in order and the writer
 * adds the commas and colons. Scope codes: 1 empty array, 2 non-empty array, 3 empty object,
 * 4 key written and waiting for its value, 5 non-empty object, 6 empty document, 7 complete
 * document. A scope must be closed with the codes it was opened with ("[" with 1 closes with
 * 1 or 2, "{" with 3 closes with 3 or 5); a mismatch throws a JSONException.
 */
class EventParams {

    @JvmField
    val builder = StringBuilder()

    /**
     * A stack of scope codes. Index 0 is the document (6), so depth starts at 1.
     */
    private var scopes = IntArray(8).also { it[0] = 6 }
    private var depth = 1

    fun key(name: String): EventParams {
        // A key is allowed only directly inside an object. After a value (5) it needs a comma
        // first; in an empty object (3) it needs none.
        when (scopes[depth - 1]) {
            5 -> builder.append(',')
            3 -> {}
            else -> throw JSONException("Nesting problem")
        }
        scopes[depth - 1] = 4
        builder.append(JSONObject.quote(name)).append(':')
        return this
    }

    fun value(value: String?): EventParams {
        beforeValue()
        // Null writes the JSON literal null, not the quoted text "null".
        builder.append(if (value == null) "null" else JSONObject.quote(value))
        return this
    }

    fun value(value: Int): EventParams = number(value)

    fun value(value: Long): EventParams {
        beforeValue()
        builder.append(value)
        return this
    }

    fun number(value: Int): EventParams {
        beforeValue()
        builder.append(value)
        return this
    }

    fun number(value: Double): EventParams {
        beforeValue()
        // Whole values drop the fraction, e.g. 2.0 gives 2. NaN and infinities make numberToString
        // throw a JSONException.
        builder.append(JSONObject.numberToString(value))
        return this
    }

    /**
     * Writes text that is already JSON, such as a quoted literal; null writes a JSON null.
     */
    fun raw(value: String?): EventParams {
        beforeValue()
        builder.append(value ?: "null")
        return this
    }

    fun raw(value: Float): EventParams {
        beforeValue()
        builder.append(value)
        return this
    }

    fun openScope(code: Int, bracket: String): EventParams {
        // An opened scope counts as the value of the enclosing key or array element.
        beforeValue()
        // A full stack doubles, e.g. from 8 to 16 entries, so nesting has no fixed limit.
        if (depth == scopes.size) scopes = scopes.copyOf(depth * 2)
        scopes[depth++] = code
        builder.append(bracket)
        return this
    }

    fun closeScope(bracket: String, emptyCode: Int, nonEmptyCode: Int): EventParams {
        val scope = scopes[depth - 1]
        // Depth 1 is the document itself, which has no bracket to close. A key still waiting for
        // its value (4) matches neither code and throws.
        if (depth < 2 || (scope != emptyCode && scope != nonEmptyCode)) {
            throw JSONException("Nesting problem")
        }
        depth--
        builder.append(bracket)
        return this
    }

    private fun beforeValue() {
        when (scopes[depth - 1]) {
            // A document takes one value. Once it is at 7, a second top-level value throws.
            6 -> scopes[depth - 1] = 7
            1 -> scopes[depth - 1] = 2
            2 -> builder.append(',')
            4 -> scopes[depth - 1] = 5
            else -> throw JSONException("Nesting problem")
        }
    }
}
