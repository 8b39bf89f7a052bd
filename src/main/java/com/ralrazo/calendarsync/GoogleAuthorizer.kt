package com.ralrazo.calendarsync

/** Authorizes a Google account for API access. */
interface GoogleAuthorizer {
    /**
     * Authorize [scopes] for [accountEmail] (or the account the platform picks when null).
     * [interactive] tells whether UI may be shown.
     */
    suspend fun authorize(scopes: List<String>, accountEmail: String?, interactive: Boolean): GoogleAuthorization

    /** Revoke the grant of [scopes] behind [accountEmail]. */
    suspend fun revoke(accountEmail: String, scopes: List<String>): Boolean

    /** Clear the cached [accessToken]. */
    suspend fun clearToken(accessToken: String)
}
