package com.ralrazo.categories

import java.util.Locale
import kotlin.time.Clock

/**
 * Keeps the [EmbeddingStore] in step with tag, event and alias changes, and serves as the
 * [EmbeddingRefresher] that re-embeds stale rows.
 *
 * Tag and event changes embed their primary row right away; a tag membership change only marks the
 * tag's rows dirty, and [refreshStale] re-derives that tag's text from live membership later.
 */
class EmbeddingSyncer(
    private val store: EmbeddingStore,
    private val model: EmbeddingModel,
    private val tagSource: TagTextSource,
    private val now: () -> Long =
        { Clock.System.now().toEpochMilliseconds() },
) : EmbeddingRefresher {
    /** A tag was created or changed: (re)embed its primary row from its name and member titles. */
    suspend fun onTagChanged(
        tagId: String,
        name: String,
        memberTitles: List<String>,
    ) = upsertPrimary(CategoryKind.TAG, tagId, name.toSelectorName(), tagText(name, memberTitles))

    /**
     * A tag's membership changed. Only marks this tag's rows dirty; [refreshStale] re-derives its
     * text and embedding later.
     */
    fun onTagMembershipChanged(tagId: String) {
        // Marks every row with this refId dirty, aliases included. Dirty aliases keep their stored
        // phrasing when re-embedded.
        store.markDirtyByRef(tagId)
    }

    /** An event was created or renamed. */
    suspend fun onEventChanged(
        eventId: String,
        title: String,
    ) = upsertPrimary(CategoryKind.EVENT, eventId, title.toSelectorName(), title)

    /** An event was renamed: add the earlier phrasing as an alias so old wording still resolves to it. */
    suspend fun onEventRenamed(
        eventId: String,
        oldTitle: String,
        newTitle: String,
    ) {
        // The alias keeps the new selector name, so the old phrasing resolves to the renamed
        // event. Renaming back to an old title replaces that alias row rather than adding another.
        insertAlias(CategoryKind.EVENT, eventId, newTitle.toSelectorName(), oldTitle)
        // Earlier alias rows of this event are pointed at the new selector name as well.
        store
            .byKind(CategoryKind.EVENT)
            .filter { it.refId == eventId && it.isAlias && it.selectorName != newTitle.toSelectorName() }
            .forEach { store.upsert(it.copy(selectorName = newTitle.toSelectorName(), updatedAt = now())) }
        onEventChanged(eventId, newTitle)
    }

    /** Drop every row for a category that was deleted. */
    fun onDeleted(refId: String) {
        store.deleteByRef(refId)
    }

    /** Records [phrase] as an alias that resolves to the category named by [ref]. */
    suspend fun onLearnedAlias(
        ref: CategoryRef,
        refId: String,
        phrase: String,
    ) {
        insertAlias(ref.kind, refId, ref.name, phrase)
    }

    /**
     * EmbeddingRefresher: re-embed every non-catalogue row that is dirty or was embedded with an older
     * model version, one row at a time. Dirty tag rows get their text re-derived from live membership
     * first. Afterwards, tags that have no primary row yet are indexed.
     */
    override suspend fun refreshStale() {
        for (row in store.all()) {
            // Catalogue rows are never re-embedded here, even when dirty or on an older model
            // version.
            if (row.kind != CategoryKind.CATALOGUE && row.isStale()) {
                // The pair is (text, name), in that order.
                val (text, name) = row.rederivedTextAndName()
                store.upsert(
                    row.copy(
                        selectorName = name,
                        embeddedText = text,
                        embedding = model.embed(text),
                        embeddingVersion = model.version,
                        dirty = false,
                        updatedAt = now(),
                    ),
                )
            }
        }
        // Backfill any tag that has no primary row yet.
        indexUnindexedTags()
    }

    private suspend fun indexUnindexedTags() {
        // Only non-alias rows count as indexed, so a tag that has only alias rows is still
        // backfilled.
        val indexed =
            store
                .byKind(CategoryKind.TAG)
                .filter { !it.isAlias }
                .mapTo(HashSet()) { it.refId }
        // A tag whose text source returns null is skipped. It is tried again on the next refresh.
        tagSource.allTagIds().forEach { tagId ->
            if (tagId !in indexed) tagSource.tagText(tagId)?.let { onTagChanged(tagId, it.name, it.memberTitles) }
        }
    }

    // Any version mismatch counts as stale, older or newer.
    private fun EmbeddingRow.isStale(): Boolean = dirty || embeddingVersion != model.version

    /**
     * Returns the text to embed and the selector name for this row. A tag's searchable text is its
     * name joined with its member titles; for a dirty tag primary it is re-derived from live
     * membership. Events and aliases keep their stored phrasing.
     */
    private fun EmbeddingRow.rederivedTextAndName(): Pair<String, String> {
        // Only a dirty, non-alias tag row is re-derived; everything else passes through unchanged.
        if (dirty && kind == CategoryKind.TAG && !isAlias) {
            // If the tag source returns null, the stored text is kept. The row is still
            // re-embedded and its dirty flag cleared.
            tagSource.tagText(refId)?.let { return tagText(it.name, it.memberTitles) to it.name.toSelectorName() }
        }
        return embeddedText to selectorName
    }

    /** Upsert the canonical embedded row of an event or tag. */
    private suspend fun upsertPrimary(
        kind: CategoryKind,
        refId: String,
        selectorName: String,
        text: String,
    ) {
        store.upsert(
            EmbeddingRow(
                id = primaryId(kind, refId),
                kind = kind,
                refId = refId,
                selectorName = selectorName,
                isAlias = false,
                embeddedText = text,
                embedding = model.embed(text),
                embeddingVersion = model.version,
                dirty = false,
                updatedAt = now(),
            ),
        )
    }

    /** Upsert an alias row for [text] that resolves to [selectorName]. */
    private suspend fun insertAlias(
        kind: CategoryKind,
        refId: String,
        selectorName: String,
        text: String,
    ) {
        store.upsert(
            EmbeddingRow(
                id = aliasId(kind, refId, text),
                kind = kind,
                refId = refId,
                selectorName = selectorName,
                isAlias = true,
                embeddedText = text,
                embedding = model.embed(text),
                embeddingVersion = model.version,
                dirty = false,
                updatedAt = now(),
            ),
        )
    }

    // For example, "Work" with ["Standup", "Review"] gives "Work — Standup, Review". With no
    // members it is just "Work".
    private fun tagText(
        name: String,
        memberTitles: List<String>,
    ): String = if (memberTitles.isEmpty()) name else "$name — ${memberTitles.joinToString(", ")}"

    private companion object {
        /**
         * Stable row ids. A primary's id is `"$kind:$refId"`; an alias's id adds the lowercased phrase,
         * so adding the same phrase again replaces the existing alias row.
         */
        fun primaryId(
            kind: CategoryKind,
            refId: String,
        ): String = "$kind:$refId"

        /**
         * Lowercasing with Locale.ROOT keeps ids the same on every device locale. "Gym" and "GYM"
         * for tag t1 both map to "$kind:t1:alias:gym", so they share one row.
         */
        fun aliasId(
            kind: CategoryKind,
            refId: String,
            text: String,
        ): String = "$kind:$refId:alias:${text.lowercase(Locale.ROOT)}"
    }
}
