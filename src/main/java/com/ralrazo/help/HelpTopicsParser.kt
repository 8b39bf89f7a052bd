/*
 * Turns help markdown into pages keyed by id, in first-seen order, in one pass over its lines.
 * parse holds the current screen and at most one open Builder; a section, a heading, a rule or a
 * table-row page closes it through close, which stores its page only if it has lines. Builder
 * joins prose lines into paragraphs and files bullets, questions and pictures as lines, and
 * splitRuns tags each run with the {If ...} condition before it.
 */
package com.ralrazo.help

/**
 * Parses the help markdown into pages.
 *
 * Recognized structure:
 *  - `## N. SCREEN`            -> screen for following pages
 *  - `### \`id\` · Title`      -> starts a page
 *  - `#### \`id\` · Title`     -> starts a page
 *  - `| \`id\` | label | text |` -> a one-row page (table row)
 *  - `**On:**`                 -> dropped
 *  - `**Read more:**`          -> the page's read-more text
 *  - bullets and prose         -> text (with `{If cond:}` runs)
 * Reviewer marks (`**[check]**`, `**[decide]**`) are stripped out.
 */
object HelpTopicsParser {

    private val headingPage = Regex("""^#{3,4} `([a-z0-9.-]+)` · (.+)$""")
    // | `id` | label | text |
    private val tablePage = Regex("""^\| `([a-z0-9.-]+)` \|([^|]*)\|(.*)\|\s*$""")
    private val section = Regex("""^## (?:\d+\.\s*)?(.+)$""")
    /**
     * Also removes the text after the tag up to and including the next period, so "Tap here.
     * **[check]** verify this. More" becomes "Tap here. More".
     */
    private val reviewMark = Regex("""\s*\*\*\[(check|decide)\]\*\*[^.]*\.?""")
    /**
     * The group keeps the "If " prefix and any colon; splitRuns strips both.
     */
    private val condition = Regex("""\{(If [^}]+)\}""")
    private val question = Regex("""^\*\*([^*]+\?)\*\*$""")
    private val picture = Regex("""^!\[([^\]]*)]\(picture:([a-z0-9-]+)\)$""")
    private val iconBullet = Regex("""^- \{icon:([a-z0-9_]+)\}\s*(.+)$""")

    fun parse(markdown: String): Map<String, HelpPage> {
        val pages = LinkedHashMap<String, HelpPage>()
        // Pages seen before any section heading get an empty screen.
        var screen = ""
        var page: Builder? = null

        val lines = markdown.lines()
        for ((index, rawLine) in lines.withIndex()) {
            // Only trailing space is cut, so an indented line matches none of the start-anchored
            // patterns and is added as plain prose.
            val line = rawLine.trimEnd()

            val sectionMatch = section.matchEntire(line)
            if (sectionMatch != null) {
                // The section closes the open page and leaves none open, so lines up to the next
                // page heading are dropped.
                page = page.close(pages)
                screen = screenName(sectionMatch.groupValues[1])
                continue
            }

            val heading = headingPage.matchEntire(line)
            if (heading != null) {
                page = page.close(pages)
                page = Builder(heading.groupValues[1], heading.groupValues[2].trim(), screen)
                continue
            }

            // A table row becomes a small page of its own.
            val tableRow = tablePage.matchEntire(line)
            // The row page is built at once and page stays null, so lines after a table-row page
            // are dropped until a new page starts.
            if (tableRow != null) {
                page = page.close(pages)
                val row = Builder(
                    tableRow.groupValues[1],
                    tableRow.groupValues[2].titleCase(),
                    screen,
                )
                row.addText(tableRow.groupValues[3].trim())
                // A row with an empty text cell builds nothing, so no page is stored.
                row.build()?.let { built -> pages[built.id] = built }
                continue
            }

            val open = page ?: continue

            when {
                // Headings that do not fit the page pattern, rules and the "Control pages:" line
                // end the open page without starting a new one.
                line.startsWith("### ") || line.startsWith("#### ") ||
                    line.startsWith("---") || line == "Control pages:" -> {
                    page = page.close(pages)
                }
                line.startsWith("**On:**") -> Unit
                line.startsWith("**Read more:**") -> {
                    open.readMore = line.removePrefix("**Read more:**").trim()
                }
                line.isBlank() -> open.endParagraph()
                // Inside a page, table rows become bullets; the next line is passed so a header
                // row can be recognized.
                line.startsWith("|") -> {
                    // skip the table's header and separator rows
                    tableRowAsBullet(line, lines.getOrNull(index + 1))?.let { open.addText(it) }
                }
                line.startsWith(">") -> Unit // quotes are skipped
                line.startsWith("```") -> Unit // code fences are skipped
                question.matches(line) -> open.addQuestion(question.matchEntire(line)!!.groupValues[1])
                picture.matches(line) -> {
                    val match = picture.matchEntire(line)!!
                    open.addPicture(match.groupValues[2], match.groupValues[1])
                }
                iconBullet.matches(line) -> {
                    val match = iconBullet.matchEntire(line)!!
                    // The text gets a "- " prefix back so addText files it as a bullet with its
                    // icon.
                    open.addText("- " + match.groupValues[2], icon = match.groupValues[1])
                }
                else -> open.addText(line)
            }
        }
        page = page.close(pages)
        return pages
    }

    /** A table row becomes a bullet; the header and separator rows are dropped. */
    private fun tableRowAsBullet(line: String, next: String?): String? {
        if (line.startsWith("|-") || line.startsWith("| -")) return null
        // Drops rows made only of pipes, dashes, colons and spaces.
        if (line.replace("|", "").replace("-", "").replace(":", "").isBlank()) return null
        // A row followed by a separator row is the header.
        if (next != null && next.trimStart().startsWith("|")) {
            // A next line with only pipes, colons, whitespace and dashes is a separator, which
            // makes this line the header.
            val isHeader = next.replace(Regex("""[|:\s-]"""), "").isEmpty()
            if (isHeader) return null
        }
        // Empty cells are dropped: "| Save | top bar | undo |" gives "- Save: top bar, undo".
        val cells = line.trim().trim('|').split("|").map { it.trim() }.filter { it.isNotEmpty() }
        if (cells.isEmpty()) return null
        val note = if (cells.size > 1) ": " + cells.drop(1).joinToString(", ") else ""
        return "- ${cells.first()}$note"
    }

    private fun screenName(heading: String): String =
        heading.trim().uppercase()

    /**
     * Keeps the text before the first comma and capitalizes each word: "SAVE BUTTON, top bar"
     * gives "Save Button".
     */
    private fun String.titleCase(): String =
        this.split(",").first().trim().lowercase()
            .split(" ").joinToString(" ") { word ->
                word.replaceFirstChar { it.uppercase() }
            }

    private class Builder(
        val id: String,
        val title: String,
        val screen: String,
    ) {
        val lines = mutableListOf<HelpLine>()
        var readMore: String = ""
        /**
         * Null when no paragraph is open; addText creates it on the next prose line.
         */
        private var paragraph: MutableList<HelpRun>? = null
        private val codeOnly = Regex("""^`[^`]+`$""")

        fun addText(text: String, icon: String? = null) {
            // Strip reviewer marks.
            val clean = reviewMark.replace(text, "").trimEnd()
            if (clean.isBlank()) return
            val isBullet = clean.startsWith("- ")
            val body = if (isBullet) clean.removePrefix("- ") else clean
            val runs = splitRuns(body)
            if (runs.isEmpty()) return
            if (isBullet) {
                endParagraph()
                lines += HelpLine(HelpLineKind.Bullet, runs, icon = icon)
            } else {
                val current = paragraph ?: mutableListOf<HelpRun>().also { paragraph = it }
                if (current.isNotEmpty()) {
                    // A run that is only a code span is followed by a line break.
                    val previousIsCode = codeOnly.matches(current.last().text)
                    // The joining run has no condition: after a run "`save`" a "\n" is added,
                    // otherwise a space.
                    current += HelpRun(null, if (previousIsCode) "\n" else " ")
                }
                current.addAll(runs)
            }
        }

        fun addQuestion(text: String) {
            endParagraph()
            lines += HelpLine(HelpLineKind.Question, splitRuns(text))
        }

        fun addPicture(name: String, caption: String) {
            endParagraph()
            lines += HelpLine(HelpLineKind.Picture, splitRuns(caption), picture = name)
        }

        fun endParagraph() {
            paragraph?.let { run ->
                if (run.isNotEmpty()) lines += HelpLine(HelpLineKind.Paragraph, run.toList())
            }
            paragraph = null
        }

        fun build(): HelpPage? {
            endParagraph()
            // A page with no lines is not built, even if it has read-more text.
            if (lines.isEmpty()) return null
            return HelpPage(
                id = id,
                title = title,
                screen = screen,
                lines = lines.toList(),
                readMore = readMore,
            )
        }

        /** Splits text with `{If cond:}` markers into plain and conditional runs. */
        private fun splitRuns(text: String): List<HelpRun> {
            val runs = mutableListOf<HelpRun>()
            var pending: String? = null
            var cursor = 0
            // Text before the first marker has no condition; text after each marker takes that
            // marker's condition until the next one.
            for (match in condition.findAll(text)) {
                val before = text.substring(cursor, match.range.first).trim()
                // Empty text between two markers adds no run, so the first marker's condition is
                // lost.
                if (before.isNotEmpty()) runs += HelpRun(pending, before)
                // Text after the colon inside the braces is dropped: "{If offline: note}" sets the
                // condition "offline".
                pending = match.groupValues[1].removePrefix("If ").trim().substringBefore(":").trim()
                cursor = match.range.last + 1
            }
            val tail = text.substring(cursor).trim()
            if (tail.isNotEmpty()) runs += HelpRun(pending, tail)
            return runs
        }
    }

    /**
     * Always returns null, so page = page.close(pages) both stores the finished page and clears
     * the open one.
     */
    private fun Builder?.close(pages: MutableMap<String, HelpPage>): Builder? {
        this?.build()?.let { pages[it.id] = it }
        return null
    }
}
