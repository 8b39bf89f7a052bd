package com.ralrazo.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrazo.models.AppEventDefaults

/** Built-in app events as [AppEventDefaults]; empty unless provided. */
val LocalAppEventDefaults = staticCompositionLocalOf { AppEventDefaults(emptyList()) }
