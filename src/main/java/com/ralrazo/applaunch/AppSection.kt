package com.ralrazo.applaunch

/**
 * One section of the app picker: [key] identifies the section, [display] is its label, and
 * [apps] are the apps listed under it.
 */
internal data class AppSection(val key: String, val display: String, val apps: List<InstalledApp>)
