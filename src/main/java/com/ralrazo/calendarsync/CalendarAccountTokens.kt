package com.ralrazo.calendarsync

import com.ralrazo.securestorage.SecretStore

/**
 * Everything secret about a connected calendar account: refresh tokens and passwords are kept in
 * the [SecretStore], keyed by account id.
 *
 * Access tokens additionally live in a small in-memory cache. `validAccessToken` consults it and
 * hands back `null` near expiry, telling the caller that a refresh is needed.
 */
class CalendarAccountTokens(private val secrets: SecretStore) {

    /** In-memory cache of access tokens by account id. */
    private val accessTokens = mutableMapOf<String, OAuthTokens>()

    /**
     * Writing again under the same alias replaces the earlier refresh token.
     */
    fun saveRefreshToken(accountId: String, refreshToken: String) =
        secrets.put(aliasFor(accountId), refreshToken.encodeToByteArray())

    fun refreshToken(accountId: String): String? =
        secrets.get(aliasFor(accountId))?.decodeToString()

    /** Caches [tokens] and persists their refresh token, if any. */
    fun cacheAccessToken(accountId: String, tokens: OAuthTokens) {
        // Replaces any earlier entry, and lives only as long as this instance.
        accessTokens[accountId] = tokens
        // Only overwrite the stored refresh token when one is present.
        tokens.refreshToken?.let { saveRefreshToken(accountId, it) }
    }

    /**
     * A cached access token still valid at [nowEpochMillis], or null when the caller must refresh.
     * Honours the 60s margin so a token that is about to expire is not handed out.
     */
    fun validAccessToken(accountId: String, nowEpochMillis: Long): String? {
        // A token that was never cached gives the same null as an expired one, so the caller
        // refreshes either way.
        val cached = accessTokens[accountId] ?: return null
        // The comparison is strict: with an expiry of 1_000_000 and the 60_000 margin, a token is
        // returned only while now is below 940_000.
        return cached.accessToken.takeIf { cached.expiresAtEpochMillis - EXPIRY_MARGIN_MILLIS > nowEpochMillis }
    }

    /**
     * The access token currently held for [accountId], valid or not. Null when no token has been
     * cached yet.
     */
    fun heldAccessToken(accountId: String): String? = accessTokens[accountId]?.accessToken

    /** Removes the stored refresh token for [accountId]. */
    fun forgetRefreshToken(accountId: String) {
        // The cached access token and any stored password are left in place.
        secrets.remove(aliasFor(accountId))
    }

    // -- Password-authenticated providers ---------------------------------------------------------
    //
    // A separate alias namespace, never the OAuth one: nothing refreshes these, and `forget` must be
    // able to drop both kinds without special cases.

    fun savePassword(accountId: String, password: String) =
        secrets.put(passwordAliasFor(accountId), password.encodeToByteArray())

    fun password(accountId: String): String? =
        secrets.get(passwordAliasFor(accountId))?.decodeToString()

    /**
     * Drops everything held for [accountId] - the cached access token and whichever refresh token or
     * password the account kept.
     */
    fun forget(accountId: String) {
        // Clears both secret aliases, so the caller does not need to know whether the account used
        // OAuth or a password.
        accessTokens.remove(accountId)
        secrets.remove(aliasFor(accountId))
        secrets.remove(passwordAliasFor(accountId))
    }

    /**
     * The alias is the prefix plus the raw account id, so two accounts share an alias only if
     * their ids are equal.
     */
    private fun aliasFor(accountId: String) = "$ALIAS_PREFIX$accountId"

    private fun passwordAliasFor(accountId: String) = "$PASSWORD_ALIAS_PREFIX$accountId"

    private companion object {
        const val ALIAS_PREFIX = "calendar_oauth_refresh_"

        /** Device passwords are a different credential class to OAuth refresh tokens - own namespace. */
        const val PASSWORD_ALIAS_PREFIX = "calendar_caldav_password_"

        /**
         * 60 seconds.
         */
        const val EXPIRY_MARGIN_MILLIS = 60_000L
    }
}
