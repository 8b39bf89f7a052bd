package com.ralrazo.help

import obnotor.composeapp.generated.resources.Res

/** The whole help set, loaded once and held as strings. */
class HelpContent(
    val pages: Map<String, HelpPage>,
    private val guideText: Map<String, String>
) {
    /** One topic's page, as written in topics.md. */
    fun page(topic: String): HelpPage? = pages[topic]

    /** The guides a page points on to, in the order the page names them. */
    fun readMore(page: HelpPage): List<HelpGuide> =
        HelpGuide.all
            .filter { page.readMore.contains(it.title, ignoreCase = true) }
            .sortedBy { page.readMore.indexOf(it.title, ignoreCase = true) }

    /** The markdown text of a guide, or null when it is missing. */
    fun guide(guide: HelpGuide): String? = guideText[guide.file]

    companion object {
        /**
         * With no pages and no guide text, page() and guide() return null for every argument.
         */
        val Empty = HelpContent(emptyMap(), emptyMap())

        /**
         * Reads every help file from composeResources once and parses it.
         * The guides are independent books; a missing or broken one must not take the
         * others with it.
         */
        suspend fun load(): HelpContent {
            // A missing or unreadable topics file becomes an empty string, so the guides still
            // load without any topic pages.
            val topics = runCatching { Res.readBytes("files/help/topics.md").decodeToString() }
                .getOrDefault("")
            val guides = HelpGuide.all.mapNotNull { guide ->
                runCatching {
                    // Keyed by file name, the same key guide() looks up; a guide whose read throws
                    // is dropped here, so guide() returns null for it alone.
                    guide.file to Res.readBytes("files/help/guides/${guide.file}").decodeToString()
                }.getOrNull()
            }.toMap()
            return HelpContent(HelpTopicsParser.parse(topics), guides)
        }
    }
}

/** Whether a run applies under the given conditions; an unconditioned run always does. */
fun HelpRun.shows(conditions: Set<String>): Boolean =
    condition == null || conditions.any { it.equals(condition, ignoreCase = true) }
