package com.ralrazo.applaunch

/**
 * App-picker UI state: the launchable-app [apps] grid, the live [query], and [isLoading]
 * (true by default).
 */
data class AppPickerUiState(
  val apps: List<InstalledApp> = emptyList(),
  val query: String = "",
  val isLoading: Boolean = true,
)
