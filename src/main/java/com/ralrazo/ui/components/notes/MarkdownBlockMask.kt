package com.ralrazo.ui.components.notes

import kotlin.Pair
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Protects Markdown structures the rich-text engine cannot faithfully
 * structure (fenced code, tables, rules, quotes, task lists) from being
 * destroyed by its Markdown round-trip.
 *
 * Each such block is extracted into a single stable placeholder token on a
 * line of its own, and the full original text is kept in an ordered
 * registry. On read-back every line holding a placeholder is replaced by the
 * original block. Ordinary prose, headings, inline marks and simple `- `
 * items flow through untouched.
 *
 * Placeholders share the shape `[Label · index]`.
 */
class MarkdownBlockMask private constructor(
    private val blocks: List<String>,
) {
    /** Rebuild the full document, expanding each placeholder in place. */
    fun unmask(markdown: String): String {
        if (blocks.isEmpty()) return markdown
        var out = markdown
        // The closing bracket in the pattern keeps index 1 from matching the token for index 10.
        // The whole line holding a token is replaced, a copied token expands at every copy, and a
        // deleted one leaves its block out.
        blocks.forEachIndexed { index, original ->
            val line =
                Regex(
                    "^.*\\[[A-Za-z]+ · $index\\].*$",
                    RegexOption.MULTILINE,
                )
            // The transform's result is inserted literally, so the original is used as is.
            out =
                line.replace(out) {
                    original
                }
        }
        return out
    }

    companion object {
        private val FENCE = Regex("^\\s*```")
        private val QUOTE = Regex("^\\s*>")
        private val DIVIDER = Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$")
        private val TASK = Regex("^\\s*[-*+]\\s+\\[[ xX]]\\s")
        private val TABLE_ROW = Regex("^\\s*\\|.*\\|\\s*$")

        // Placeholder text for the block stored at [index].
        private fun token(
            index: Int,
            label: String,
        ) = "[$label · $index]"

        /**
         * Example: "a\n```\nx\n```\n| b |" gives "a\n[Code · 0]\n[Table · 1]" with blocks
         * ["```\nx\n```", "| b |"].
         */
        fun apply(markdown: String): Pair<String, MarkdownBlockMask> {
            // lines() splits on \n, \r\n and \r, and the result is rejoined with \n, so line
            // endings come back as \n only.
            val lines = markdown.lines()
            val blocks = ArrayList<String>()
            val out = ArrayList<String>()
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                when {
                    // Checked first so lines inside a fence are never taken as tables, quotes or
                    // tasks. An unclosed fence runs to the end of the document.
                    FENCE.containsMatchIn(line) -> {
                        val start = i
                        i++
                        while (i < lines.size && !FENCE.containsMatchIn(lines[i])) i++
                        if (i < lines.size) i++ // include the closing fence
                        out += placeholder(blocks, lines.subList(start, i).joinToString("\n"), "Code")
                    }
                    // Consecutive rows, separator included, form one block. Quotes and tasks are
                    // masked one line at a time.
                    TABLE_ROW.matches(line) -> {
                        val start = i
                        while (i < lines.size && TABLE_ROW.matches(lines[i])) i++
                        out += placeholder(blocks, lines.subList(start, i).joinToString("\n"), "Table")
                    }
                    DIVIDER.matches(line) -> {
                        out += placeholder(blocks, line, "Divider")
                        i++
                    }
                    QUOTE.containsMatchIn(line) -> {
                        out += placeholder(blocks, line, "Quote")
                        i++
                    }
                    TASK.containsMatchIn(line) -> {
                        out += placeholder(blocks, line, "Task")
                        i++
                    }
                    else -> {
                        out += line
                        i++
                    }
                }
            }
            return out.joinToString("\n") to MarkdownBlockMask(blocks)
        }

        private fun placeholder(
            blocks: MutableList<String>,
            original: String,
            label: String,
        ): String {
            blocks += original
            // Indices run across all labels in document order, so unmask finds a block by index
            // alone.
            return token(blocks.lastIndex, label)
        }

        /** True when [line] is a protected-block placeholder. */
        fun isPlaceholder(line: String) = TOKEN.containsMatchIn(line)

        private val TOKEN = Regex("\\[[A-Za-z]+ · \\d+]")
    }
}
