package com.ralrazo.about

import kotlinx.serialization.Serializable

/**
 * The libraries and licences of an exported library file, under the names its schema uses.
 */
@Serializable
private data class ExportedFile(
    val libraries: List<ExportedLibrary> = emptyList(),
    val licenses: Map<String, ExportedLicence> = emptyMap(),
)
