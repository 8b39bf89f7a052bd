package com.ralrazo.sharing.relay

/**
 * Which sync server this install uses: the app's relay, a self-hosted one, or none (devices on
 * the same network only). Stored as its [baseUrl].
 */
sealed class SyncServerChoice {
    abstract val baseUrl: String

    data object Calendite : SyncServerChoice() {
        override val baseUrl: String get() = defaultRelayUrl()
    }

    data class SelfHosted(val url: String) : SyncServerChoice() {
        override val baseUrl: String get() = url
    }

    data object SameNetworkOnly : SyncServerChoice() {
        override val baseUrl: String get() = SAME_NETWORK_ONLY
    }

    companion object {
        /** The system property naming the default relay. */
        const val RELAY_URL_PROPERTY = "sharing.relayUrl"

        /** The stored value that means "no server". */
        const val SAME_NETWORK_ONLY = "same-network-only"

        /** The relay a fresh install uses: [RELAY_URL_PROPERTY], else the relay on this machine. */
        fun defaultRelayUrl(): String =
            System.getProperty(RELAY_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "http://127.0.0.1:8790"

        /** The choice a stored address stands for; nothing stored is the default relay. */
        fun fromStored(stored: String?): SyncServerChoice = when (stored?.trim()) {
            null, "", defaultRelayUrl() -> Calendite
            SAME_NETWORK_ONLY -> SameNetworkOnly
            else -> SelfHosted(stored.trim())
        }
    }
}
