/*
 * Reads state, code and error from a redirect URI's query, decoding each value; absent or badly
 * encoded ones become null.
 */
package com.ralrazo.calendarsync

import io.ktor.http.decodeURLQueryComponent

/**
 * The query parameters a sign-in redirect URI comes back with.
 */
data class SignInRedirect(
    val state: String?,
    val code: String? = null,
    val error: String? = null,
) {
    companion object {
        fun parse(uri: String): SignInRedirect {
            val params = uri
                .substringAfter('?', missingDelimiterValue = "")
                .split("&")
                .filter { it.isNotEmpty() }
                .mapNotNull { pair ->
                    val key = pair.substringBefore('=')
                    // A pair like "=v" has no key and is dropped; a bare "code" maps to an empty
                    // string.
                    if (key.isEmpty()) {
                        null
                    } else {
                        key to pair.substringAfter('=', missingDelimiterValue = "").decodeOrNull()
                    }
                }
                .toMap()
            // A repeated key keeps its last value, since toMap overwrites earlier entries.
            return SignInRedirect(
                state = params["state"],
                code = params["code"],
                error = params["error"],
            )
        }

        /** Decodes a query component ('+' as space); null if it isn't validly encoded. */
        private fun String.decodeOrNull(): String? =
            runCatching { decodeURLQueryComponent(plusIsSpace = true) }.getOrNull()
    }
}
