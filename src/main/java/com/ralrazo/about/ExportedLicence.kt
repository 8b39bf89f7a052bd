/*
 * Serializable licence record whose name defaults to empty and whose url is optional.
 */
package com.ralrazo.about

import kotlinx.serialization.Serializable

@Serializable
data class ExportedLicence(
    val name: String = "",
    val url: String? = null,
)
