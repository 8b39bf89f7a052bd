package com.ralrazo.categories

interface TagTextSource {
    /**
     * Callers must handle null when no text exists for tagId.
     */
    fun tagText(tagId: String): TagText?

    /** Every known tag id; none by default. */
    fun allTagIds(): List<String> = emptyList()
}
