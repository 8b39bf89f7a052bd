/*
 * Exposes the app catalog to Compose code through a composition local.
 */
@file:JvmName("AppCatalogKt")

package com.ralrazo.applaunch

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads yield null unless an enclosing provider supplies a catalog.
 */
val LocalAppCatalog: ProvidableCompositionLocal<AppCatalog?> = staticCompositionLocalOf { null }
