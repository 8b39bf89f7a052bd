package com.ralrazo.calendarsync.caldav

/**
 * Reads the namespaced XML responses that CalDAV servers return.
 *
 * Matching is done on the *local* element name and ignores whatever prefix the server happened to
 * choose (`d:`, `D:`, `card:`, and so on), so `response`, `d:response` and `D:response` are all the
 * same thing.
 */
object DavXml {

    /** Each `<response>` element as the raw XML between its tags. */
    fun responses(xml: String): List<String> = elements(xml, "response")

    /** The text content of the first [localName] element, trimmed; null when absent or empty. */
    fun text(xml: String, localName: String): String? =
        elements(xml, localName).firstOrNull()
            ?.let(::unescape)?.trim()
            ?.takeIf { it.isNotEmpty() }

    /** The trimmed, non-empty text content of every [localName] element, in document order. */
    fun texts(xml: String, localName: String): List<String> =
        elements(xml, localName).map(::unescape).map { it.trim() }.filter { it.isNotEmpty() }

    /** The raw XML inside the first [localName] element, or null when absent or blank. */
    fun inner(xml: String, localName: String): String? =
        elements(xml, localName).firstOrNull()?.takeIf { it.isNotBlank() }

    /** True iff a [localName] element appears anywhere in [xml]. */
    fun contains(xml: String, localName: String): Boolean =
        indexOfOpenTag(xml, localName, 0) != null

    /** Content between the tags of every element whose local name is [localName]. */
    private fun elements(xml: String, localName: String): List<String> {
        val out = mutableListOf<String>()
        var from = 0
        while (true) {
            // Each search resumes after the previous match, so matches come out in document order.
            val open = indexOfOpenTag(xml, localName, from) ?: return out
            if (open.selfClosing) {
                // A self-closing element such as `<d:href/>` counts as present with empty content,
                // so text() drops it but contains() still reports it.
                out += ""
                from = open.contentStart
                continue
            }
            // With no closing tag, the rest of the document becomes the content and the scan ends
            // there.
            val close = indexOfCloseTag(xml, localName, open.contentStart) ?: return out + xml.substring(open.contentStart)
            out += xml.substring(open.contentStart, close.start)
            from = close.end
        }
    }

    private class OpenTag(val contentStart: Int, val selfClosing: Boolean)
    private class CloseTag(val start: Int, val end: Int)

    private fun indexOfOpenTag(xml: String, localName: String, from: Int): OpenTag? {
        var i = from
        while (i < xml.length) {
            val lt = xml.indexOf('<', i)
            if (lt < 0) return null
            val gt = xml.indexOf('>', lt)
            if (gt < 0) return null
            val body = xml.substring(lt + 1, gt)
            // Closing tags, `<?...?>` declarations and `<!...>` comments or doctypes never count
            // as openings.
            if (!body.startsWith('/') && !body.startsWith('?') && !body.startsWith('!')) {
                val selfClosing = body.endsWith('/')
                // `d:response attr="x"/` becomes `response`, and a name with no colon is kept
                // whole because substringAfter then returns the whole string.
                val name = body.removeSuffix("/").trimEnd().substringBefore(' ').substringAfter(':')
                // Case is ignored as well, so `Response` matches `response`.
                if (name.equals(localName, ignoreCase = true)) {
                    return OpenTag(contentStart = gt + 1, selfClosing = selfClosing)
                }
            }
            i = gt + 1
        }
        return null
    }

    private fun indexOfCloseTag(xml: String, localName: String, from: Int): CloseTag? {
        var i = from
        while (i < xml.length) {
            val lt = xml.indexOf("</", i)
            if (lt < 0) return null
            val gt = xml.indexOf('>', lt)
            if (gt < 0) return null
            // Trimmed so that `</d:href >` still matches.
            val name = xml.substring(lt + 2, gt).trim().substringAfter(':')
            if (name.equals(localName, ignoreCase = true)) return CloseTag(start = lt, end = gt + 1)
            i = gt + 1
        }
        return null
    }

    private fun unescape(text: String): String = text
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&amp;", "&")   // last, so `&amp;lt;` does not double-decode
}
