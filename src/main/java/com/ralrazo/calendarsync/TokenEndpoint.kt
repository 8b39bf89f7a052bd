package com.ralrazo.calendarsync

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Redeems authorisation codes and refresh tokens against the provider's token endpoint.
 *
 * This is the authorisation-code-with-PKCE exchange: no client secret is sent.
 *
 * Nothing here speaks to any one provider; providers are distinguished solely by the
 * [OAuthConfig] they are handed.
 */
class TokenEndpoint(
    private val http: HttpClient,
    private val nowEpochMillis: () -> Long,
) {

    /**
     * Exchanges an authorisation code for tokens.
     *
     * [verifier] is the PKCE verifier whose challenge was sent with the authorisation request.
     */
    suspend fun redeem(config: OAuthConfig, code: String, verifier: String): TokenResult =
        post(
            config = config,
            form = Parameters.build {
                append("grant_type", "authorization_code")
                append("code", code)
                // The provider compares this with the redirect URI sent in the authorisation
                // request, so both must come from the same config.
                append("redirect_uri", config.redirectUri)
                append("client_id", config.clientId)
                // This takes the place of a client secret: the provider checks it against the
                // challenge sent earlier.
                append("code_verifier", verifier)
            },
        )

    /** Trades a refresh token for a fresh access token. */
    suspend fun refresh(config: OAuthConfig, refreshToken: String): TokenResult =
        post(
            config = config,
            form = Parameters.build {
                append("grant_type", "refresh_token")
                append("refresh_token", refreshToken)
                append("client_id", config.clientId)
            },
            previousRefreshToken = refreshToken,
        )

    /**
     * Tells the provider to forget [token].
     *
     * Returns whether the provider confirmed the revocation; `false` when the provider has no
     * revocation endpoint or the request failed.
     */
    suspend fun revoke(config: OAuthConfig, token: String): Boolean {
        // Without a revocation endpoint, no request is made at all.
        val endpoint = config.revocationEndpoint ?: return false
        val form = Parameters.build { append("token", token) }
        return try {
            http.submitForm(endpoint, form).status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Revocation is best-effort; any failure simply reports no confirmation.
            false
        }
    }

    private suspend fun post(
        config: OAuthConfig,
        form: Parameters,
        previousRefreshToken: String? = null,
    ): TokenResult {
        // This throws only on cancellation. Network and other exceptions come back as Failed,
        // carrying the exception message or a fixed fallback.
        return try {
            val response = http.submitForm(config.tokenEndpoint, form)

            // The body is read before the status check because both error branches look in it for
            // an error code.
            val body = response.bodyAsText()
            when {
                // A 2xx answer whose body has no readable access token still ends as Failed.
                response.status.isSuccess() -> parse(body, previousRefreshToken)
                // A refused grant is told apart from other failures.
                errorCode(body) == "invalid_grant" -> TokenResult.InvalidGrant
                else -> TokenResult.Failed(errorCode(body) ?: "The provider answered ${response.status.value}.")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TokenResult.Failed(e.message ?: "Could not reach the provider.")
        }
    }

    private fun parse(body: String, previousRefreshToken: String?): TokenResult {
        val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return TokenResult.Failed("The provider's answer was not readable.")

        // A blank or JSON-null access token counts as absent.
        val accessToken = json["access_token"]?.jsonPrimitive?.textOrNull()
            ?: return TokenResult.Failed("The provider returned no access token.")

        // Numeric and quoted values both parse; anything else, or nothing, falls back to an hour.
        // For example, expires_in 1800 at now 1_000_000 gives an expiry of 2_800_000.
        val expiresIn = json["expires_in"]?.jsonPrimitive?.textOrNull()?.toLongOrNull()
            ?: DEFAULT_EXPIRY_SECONDS

        return TokenResult.Ok(
            OAuthTokens(
                accessToken = accessToken,
                // Without a new refresh token in the answer, the old one carries on; a fresh
                // one replaces it.
                refreshToken = json["refresh_token"]?.jsonPrimitive?.textOrNull()
                    ?: previousRefreshToken,
                expiresAtEpochMillis = nowEpochMillis() + expiresIn * 1000,
                idToken = json["id_token"]?.jsonPrimitive?.textOrNull(),
                grantedScopes = json["scope"]?.jsonPrimitive?.textOrNull(),
            ),
        )
    }

    /**
     * The `error` code from an error body, or null if the body is not the usual JSON error shape.
     */
    private fun errorCode(body: String): String? =
        runCatching { Json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.content }
            .getOrNull()

    private companion object {
        /** Assumed when a provider omits `expires_in`. */
        const val DEFAULT_EXPIRY_SECONDS = 3600L
    }
}
