package com.ralrazo.calendarsync

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the claims of an OpenID Connect ID token: three base64url parts joined by dots, the middle
 * one a JSON object of claims.
 *
 * The token is read, not verified: it comes straight from the provider's token endpoint over
 * HTTPS, in answer to our own code exchange.
 */
internal object IdToken {

    /** The `email` claim, or null when there is no token, it is malformed, or it names no email. */
    fun emailFrom(idToken: String?): String? {
        val payload = idToken?.split('.')?.getOrNull(1) ?: return null
        return runCatching {
            val claims = Json.parseToJsonElement(
                Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload).decodeToString(),
            ).jsonObject
            claims["email"]?.jsonPrimitive?.content
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
