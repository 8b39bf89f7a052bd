package com.ralrazo.datasource

/**
 * What blocks a *Save* in the saved-feed form, or `null` when it can go ahead.
 *
 * Each message names the one thing the user has left to do.
 */
internal object FeedSaveBlocker {
    const val NAME_IT = "Give the source a tag name to save it."
    const val FIX_NAME =
        "The tag name needs to start with a letter to make a category."
    const val PASTE_URL = "Paste the feed's URL to save it."
    const val CHOOSE_ITEMS =
        "Choose which items are the events to save it: tap Build, or type a JSONPath."
    const val CHOOSE_KEYS = "Choose the title key and the date key to save it."

    /**
     * What the JSON form reports.
     */
    data class JsonForm(
        val tagName: String,
        val categoryValid: Boolean,
        val url: String,
        val documentFetched: Boolean,
        val jsonPath: String,
        val resolved: Boolean,
        val titleKey: String,
        val dateKey: String,
    )

    /** What still blocks saving a JSON feed, as [JsonForm], or `null` when *Save* is enabled. */
    fun forJson(form: JsonForm): String? {
        /**
         * A missing name or URL is reported before any JSON-specific step, and only the first
         * failing check's message is returned.
         */
        common(form.tagName, form.categoryValid, form.url)?.let { return it }
        /**
         * Until the document has been fetched, no JSONPath or key check applies, so the result is
         * null.
         */
        if (!form.documentFetched) return null
        if (form.jsonPath.isBlank()) return CHOOSE_ITEMS
        // The title and date keys are only checked once the items have resolved.
        if (!form.resolved) return null
        if (form.titleKey.isBlank() || form.dateKey.isBlank()) return CHOOSE_KEYS
        return null
    }

    /**
     * ICS feeds have no items or keys to choose, so only the shared name and URL checks apply.
     */
    fun forIcs(tagName: String, categoryValid: Boolean, url: String): String? =
        common(tagName, categoryValid, url)

    private fun common(tagName: String, categoryValid: Boolean, url: String): String? =
        when {
            // A blank name is reported as missing before its validity as a category is considered.
            tagName.isBlank() -> NAME_IT
            !categoryValid -> FIX_NAME
            url.isBlank() -> PASTE_URL
            else -> null
        }
}
