/*
 * Provides the saved-places store to Compose UI through a static composition local.
 */
@file:JvmName("SavedPlacesStoreKt")

package com.ralrazo.data.location

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider, a repository-less store is used, so saves stay in memory.
 */
val LocalSavedPlaces: ProvidableCompositionLocal<SavedPlacesStore> = staticCompositionLocalOf { SavedPlacesStore(null) }
