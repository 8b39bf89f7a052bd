/*
 * Serializable credit for a model, giving its author, use and licence.
 */
package com.ralrazo.about

import kotlinx.serialization.Serializable

@Serializable
data class ModelCredit(
    val name: String,
    val by: String,
    val usedFor: String,
    val licence: String,
    val licenceUrl: String? = null,
    val url: String? = null,
    val citation: String? = null,
    val changes: String? = null,
)
