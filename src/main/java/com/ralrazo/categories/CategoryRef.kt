package com.ralrazo.categories

/**
 * A category the user can point at: a tag, an event, or a computed catalogue entry.
 */
data class CategoryRef(
    val kind: CategoryKind,
    /** The item's name — or, for [CategoryKind.CATALOGUE], the entry's display label. */
    val name: String,
    /** The item's owner, appended to the name in the selector; null when there is none. */
    val owner: String? = null,
    /** The catalogue entry behind a [CategoryKind.CATALOGUE] ref. */
    val entry: CatalogueEntry? = null,
    /** An extra line for the chip; null when there is none. */
    val badge: String? = null,
) {
    /** The day rule for this category. */
    fun toSelector(): String {
        // The owner follows "@", e.g. name "Work" and owner "x" give "Tag(Work@x)".
        val target = if (owner == null) name else "$name@$owner"
        return when (kind) {
            CategoryKind.TAG -> "Tag($target)"
            CategoryKind.EVENT -> "Event($target)"
            // Catalogue refs ignore name and owner.
            CategoryKind.CATALOGUE -> entry?.dayRule
                ?: throw IllegalArgumentException("a catalogue ref without its entry")
        }
    }

    /** The span rule: the selector for tags and events, the entry's span rule for catalogue refs.
     * Null for entries without a span. */
    fun toSpan(): String? = when (kind) {
        // For tags and events, the span rule equals the day selector.
        CategoryKind.TAG, CategoryKind.EVENT -> toSelector()
        // A missing entry gives null here, where toSelector throws.
        CategoryKind.CATALOGUE -> entry?.spanRule
    }
}
