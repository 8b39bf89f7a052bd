package com.ralrazo.location

import androidx.compose.runtime.Composable

/**
 * Cross-platform interface for reading the device's live location.
 *
 * Provide a concrete implementation via [rememberLiveLocationReader].
 * Check [isAvailable] and call [requestPermission] to prompt the user;
 * [onResult] receives whether permission was granted.
 */
interface LiveLocationReader {
    val isAvailable: Boolean
    /**
     * Callers should check isAvailable first. The desktop reader reports false and always answers
     * false here.
     */
    fun requestPermission(onResult: (Boolean) -> Unit)
}

