package com.ralrazo.calendarsync

/** The outcome of talking to the token endpoint. */
sealed interface TokenResult {

    /**
     * refreshToken is null only when neither the answer nor the caller supplied one.
     */
    data class Ok(val tokens: OAuthTokens) : TokenResult

    /** The provider has refused the grant itself. */
    data object InvalidGrant : TokenResult

    /** Anything else. */
    data class Failed(val reason: String) : TokenResult
}
