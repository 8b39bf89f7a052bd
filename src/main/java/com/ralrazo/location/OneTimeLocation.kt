package com.ralrazo.location

import androidx.compose.runtime.Composable

/**
 * Cross-platform one-shot location request — no state, no lifecycle.
 *
 * Call [request] and receive back a [GeoLocation] via callback.
 * On platforms where location is unavailable / denied / fails the callback
 * receives null.
 *
 * Provide a concrete implementation via [rememberOneTimeLocation].
 */
interface OneTimeLocation {
    /** True on platforms with a location backend. Desktop JVM returns false. */
    val isAvailable: Boolean

    /** Trigger permission check (if needed) and obtain a fix. Invokes [onResult] once. */
    fun request(onResult: (GeoLocation?) -> Unit)
}

/**
 * This is remembered per composition. Callers should not assume the callback arrives later,
 * because on desktop it runs inline.
 */
