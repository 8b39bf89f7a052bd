package com.ralrazo.applaunch

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One launchable app shown in the launcher grid: the [packageName] the tile launches, the
 * user-visible [label], and the app's [icon].
 */
data class InstalledApp(
  val packageName: String,
  val label: String,
  val icon: ImageBitmap,
)
