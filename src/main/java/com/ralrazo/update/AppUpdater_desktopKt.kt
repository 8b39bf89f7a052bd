package com.ralrazo.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Desktop has no update feed: the updater here only tells people where to download
// the latest build.

/**
 * Whether this runs on Windows. Only affects wording.
 */
internal val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

/**
 * remember keeps one DesktopAppUpdater across recompositions, so the version property is read
 * once.
 */
@Composable
fun rememberAppUpdater(): AppUpdater = remember { DesktopAppUpdater() }
