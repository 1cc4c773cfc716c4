/*
 * Writes nested JSON by hand through EventParams. It checks the commas and colons inserted between
 * items, string escaping and raw values, and that a scope closed under another code throws.
 */
package com.velvovik.internal

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EventParamsTest {

    @Test
    fun writesSeparatorsAndChecksScopes() {
        val params = EventParams().openScope(3, "{")
        params.key("id").value("a\"b")
        params.key("cur").openScope(1, "[").value("USD").number(7).closeScope("]", 1, 2)
        params.key("geo").openScope(3, "{").closeScope("}", 3, 5)
        params.key("bidfloor").number(0.5)
        params.key("ua").raw("\"UA\"")
        assertEquals(
            "{\"id\":\"a\\\"b\",\"cur\":[\"USD\",7],\"geo\":{},\"bidfloor\":0.5,\"ua\":\"UA\"}",
            params.closeScope("}", 3, 5).builder.toString()
        )
        // A scope opened as "[" with 1 cannot be closed as "}" with 3; EventParams throws
        // JSONException.
        assertThrows(JSONException::class.java) {
            EventParams().openScope(1, "[").closeScope("}", 3, 5)
        }
    }
}
