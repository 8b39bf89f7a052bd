package com.ralrazo.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Desktop JVM: no location reader available (returns unavailable stub). */
@Composable
fun rememberLiveLocationReader(): LiveLocationReader = remember {
    object : LiveLocationReader {
        override val isAvailable = false
        /**
         * The callback runs inside this call, before requestPermission returns, so callers must
         * tolerate it.
         */
        override fun requestPermission(onResult: (Boolean) -> Unit) = onResult(false)
    }
}
