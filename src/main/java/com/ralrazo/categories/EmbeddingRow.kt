package com.ralrazo.categories

import kotlinx.serialization.Serializable

/**
 * One embedded text in the [EmbeddingStore].
 *
 * @property id stable row id; writing a row with the same id replaces it.
 * @property refId the tag, event or catalogue entry the text resolves to.
 * @property selectorName the name the row resolves to in rule selectors.
 * @property isAlias whether the text is another phrasing of the category rather than its own.
 * @property embeddedText the text [embedding] was made from.
 * @property embeddingVersion the [EmbeddingModel.version] that made [embedding].
 * @property dirty whether the text must be derived and embedded again.
 * @property updatedAt when the row was last written, epoch milliseconds.
 */
@Serializable
data class EmbeddingRow(
    val id: String,
    val kind: CategoryKind,
    val refId: String,
    val selectorName: String,
    val isAlias: Boolean,
    val embeddedText: String,
    val embedding: FloatArray,
    val embeddingVersion: Int,
    val dirty: Boolean = false,
    val updatedAt: Long,
)
