package com.ralrazo.save

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Callback for when local storage is full; does nothing unless provided. */
internal val LocalStorageFull: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf<(() -> Unit)> { {} }
