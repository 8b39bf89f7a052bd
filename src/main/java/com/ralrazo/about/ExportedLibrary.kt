/*
 * Holds one serializable library entry; only uniqueId is required, and licenceHashes maps to the
 * "licenses" key.
 */
package com.ralrazo.about

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExportedLibrary(
    val uniqueId: String,
    val name: String = "",
    val artifactVersion: String? = null,
    val website: String? = null,
    @SerialName("licenses")
    val licenceHashes: List<String> = emptyList(),
)
