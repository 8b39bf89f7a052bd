package com.ralrazo.calendarsync

/** Everything the browser needs to sign the user in to one provider. */
data class OAuthConfig(
    val provider: CalendarProvider,
    val clientId: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    /** Where the browser is sent back after sign-in. */
    val redirectUri: String,
    val scopes: List<String>,
    /** Provider-specific parameters that do not fit the shared OAuth vocabulary. */
    val extraAuthParams: Map<String, String> = emptyMap(),
    /** Endpoint for revoking tokens, when the provider has one. */
    val revocationEndpoint: String? = null,
) {
    /** True once a real client id is set rather than the placeholder. */
    val isConfigured: Boolean
        get() = clientId.isNotBlank() && !clientId.startsWith(PLACEHOLDER_PREFIX)

    /**
     * isConfigured is false for a blank id and for any id starting with this prefix, such as
     * "REPLACE_ME_GOOGLE"; the check is case-sensitive.
     */
    companion object {
        /** Prefix of a client id that has not been filled in yet. */
        const val PLACEHOLDER_PREFIX = "REPLACE_ME"
    }
}
