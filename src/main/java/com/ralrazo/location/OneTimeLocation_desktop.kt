package com.ralrazo.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Desktop JVM — no location backend, always returns null. */
@Composable
fun rememberOneTimeLocation(): OneTimeLocation = remember {
    object : OneTimeLocation {
        override val isAvailable = false
        /**
         * Calls back with null inside request, before request returns.
         */
        override fun request(onResult: (GeoLocation?) -> Unit) = onResult(null)
    }
}
