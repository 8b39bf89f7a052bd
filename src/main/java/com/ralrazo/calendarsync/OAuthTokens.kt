package com.ralrazo.calendarsync

/**
 * refreshToken may be null. Expiry is an absolute epoch-millisecond time, not a duration.
 */
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtEpochMillis: Long,
    val idToken: String? = null,
    /** Scopes the provider explicitly granted, when the token response reports them. */
    val grantedScopes: String? = null,
)
