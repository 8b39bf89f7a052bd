/*
 * Serializable record of a link, with source defaulting to USER and dismissed defaulting to false.
 */
package com.ralrazo.drafts

import kotlinx.serialization.Serializable

@Serializable
data class LinkSnapshot(
    val id: String,
    val url: String,
    val kind: String,
    val title: String,
    val source: String = "USER",
    val origin: String? = null,
    val dismissed: Boolean = false,
)
