/*
 * Serializable record of the latest release, where the notes URL defaults to null when absent.
 */
package com.ralrazo.update

import kotlinx.serialization.Serializable

@Serializable
data class LatestManifest(
    val versionName: String,
    val versionCode: Long,
    val apkUrl: String,
    val notesUrl: String? = null,
)
