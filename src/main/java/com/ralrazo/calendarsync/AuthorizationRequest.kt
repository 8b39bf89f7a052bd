package com.ralrazo.calendarsync

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.http.encodeURLParameter
import org.layeredencryption.CryptoProvider

/** Builds the provider authorization URL and the [PendingSignIn] bound to it. */
@StabilityInferred(parameters = 1)
public object AuthorizationRequest {

    /**
     * Result of [start]: the URL to open in the browser and the [pending] sign-in
     * the caller must hold onto until the callback arrives.
     */
    public data class Started(
        val url: String,
        val pending: PendingSignIn,
    )

    public fun start(
        config: OAuthConfig,
        direction: SyncDirection,
        crypto: CryptoProvider,
        forceConsent: Boolean = false,
        addNewEvents: Boolean = true,
    ): Started {
        /**
         * Only the challenge goes into the URL; the verifier stays in the pending sign-in for the
         * later token exchange.
         */
        val verifier = PkceChallenge.generate(crypto)
        /**
         * State comes from a second, independent generation, and only its challenge part is used
         * as a random value.
         */
        val state = PkceChallenge.generate(crypto).challenge
        return Started(
            url = urlFor(config, verifier.challenge, state, forceConsent),
            pending = PendingSignIn(
                provider = config.provider,
                direction = direction,
                verifier = verifier.verifier,
                state = state,
                addNewEventsByDefault = addNewEvents,
            ),
        )
    }

    /**
     * [state] is opaque to the receiver; its only job is to be matched against
     * the value in [PendingSignIn].
     *
     * Scopes are sent as one space-delimited `scope` parameter.
     */
    internal fun urlFor(
        config: OAuthConfig,
        challenge: String,
        state: String,
        forceConsent: Boolean,
    ): String {
        val params = buildMap {
            put("client_id", config.clientId)
            put("redirect_uri", config.redirectUri)
            put("response_type", "code")
            put("scope", config.scopes.joinToString(" "))
            put("code_challenge", challenge)
            put("code_challenge_method", "S256")
            put("state", state)

            // Extra params go in after the defaults, so a matching key replaces the default value
            // but keeps its insertion-order position.
            putAll(config.extraAuthParams)

            // This is added last, so forced consent overrides any prompt from the extra params.
            if (forceConsent) {
                put("prompt", "consent")
            }
        }

        val query = params.entries.joinToString(separator = "&") { (key, value) ->
            "${key.encodeURLParameter()}=${value.encodeURLParameter()}"
        }

        return "${config.authorizationEndpoint}?$query"
    }
}
