/*
 * Provides LinkApps to composables, defaulting to NoLinkApps, which finds nothing.
 */
@file:JvmName("LinkAppsKt")

package com.ralrazo.links

import androidx.compose.runtime.staticCompositionLocalOf

val LocalLinkApps = staticCompositionLocalOf<LinkApps> { NoLinkApps }
