package com.ralrazo.applaunch

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Platform app-discovery boundary for the in-app launcher: lists the apps a user might pick, resolves
 * an app's icon, checks installation, and launches it. Injected via [LocalAppCatalog].
 */
interface AppCatalog {
  /** Launchable apps, for the picker grid. */
  suspend fun listLaunchable(): List<InstalledApp>

  /** The app's icon, or null when none is available. */
  fun iconFor(packageName: String): ImageBitmap?

  /** Whether [packageName] is installed. */
  fun isInstalled(packageName: String): Boolean

  /** Launches [packageName]; false when it could not be launched. */
  fun launch(packageName: String): Boolean
}
