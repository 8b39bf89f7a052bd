package com.ralrazo.calendarsync

import com.ralrazo.categories.EmbeddingModel
import com.ralrazo.categories.cosineSimilarity
import com.ralrazo.models.EventTag

/**
 * Fills in a calendar's tag *default* or tag *suggestion* from the user's existing tags.
 *
 * Only calendars with tagOrigin == [TagOrigin.Unmatched] are considered. A calendar whose
 * trimmed title equals an existing tag name (ignoring case) gets that tag outright.
 * Otherwise, when an [EmbeddingModel] is given, the name is compared to the tag names by
 * cosine similarity: a HIGH-confidence match is auto-assigned, a MEDIUM one is merely
 * suggested, and anything below stays untagged.
 *
 * A null [EmbeddingModel] still applies exact matches and performs no similarity probing.
 */
object CalendarTagMatcher {

    private const val STRONG = 0.75f   // auto-assign
    private const val WEAK = 0.55f     // suggest-only

    /** Returns [calendars] with tagDefault/tagOrigin or tagSuggestion filled in; all other fields untouched. */
    suspend fun applyDefaults(
        calendars: List<RemoteCalendar>,
        tags: List<EventTag>,
        model: EmbeddingModel? = null,
    ): List<RemoteCalendar> {
        val unmatched = calendars.filter { it.tagOrigin == TagOrigin.Unmatched }
        if (unmatched.isEmpty() || tags.isEmpty()) return calendars

        // Embed the tag names once (only if similarity fallback may run).
        val tagVecs: List<Pair<String, FloatArray>>? =
            model?.let { m -> embedded(m, tags) }

        return calendars.map { cal ->
            if (cal.tagOrigin != TagOrigin.Unmatched) return@map cal    // origin already decided
            val name = cal.displayName.trim()
            // 1) exact, case-insensitive name equality → strong default, no model needed.
            val exact = tags.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (exact != null) return@map cal.copy(tagName = exact.name, tagOrigin = TagOrigin.Matched)
            // 2) cosine similarity (only when tag vectors are available).
            val best = if (model != null && tagVecs != null) closestTag(model, name, tagVecs) else null
            when {
                best != null && best.score >= STRONG ->
                    cal.copy(tagName = best.name, tagOrigin = TagOrigin.Similar)
                // A suggestion keeps tagOrigin Unmatched, so a later call may still assign a
                // default. For example, 0.75 assigns, 0.6 suggests, and 0.5 does nothing.
                best != null && best.score >= WEAK ->
                    cal.copy(suggestedTagName = best.name)               // suggest, don't assign
                else -> cal                                             // stay untagged
            }
        }
    }

    /**
     * Tags whose embedding throws are dropped, so they can only ever match exactly; if every tag
     * fails, the list is empty and closestTag finds nothing.
     */
    private suspend fun embedded(
        model: EmbeddingModel,
        tags: List<EventTag>,
    ): List<Pair<String, FloatArray>> = tags.mapNotNull { tag ->
        runCatching { tag.name to model.embed(tag.name) }.getOrNull()
    }

    private suspend fun closestTag(
        model: EmbeddingModel,
        name: String,
        tagVecs: List<Pair<String, FloatArray>>,
    ): Scored? {
        if (name.isBlank()) return null
        // A failed embedding of the calendar name leaves that calendar untagged instead of
        // aborting the whole batch.
        val vec = runCatching { model.embed(name) }.getOrNull() ?: return null
        // On equal scores the earlier tag wins.
        return tagVecs.map { (tagName, tv) -> Scored(tagName, cosineSimilarity(vec, tv)) }.maxByOrNull { it.score }
    }

    private data class Scored(val name: String, val score: Float)
}
