package com.ralrazo.feedback

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * One line in the report screen's "which page?" list: the [page] a report can be sent under and the
 * [typed] text it answers, kept apart so the row can bold the part the user asked for wherever it
 * sits in the name. [asTyped] marks the row that was not matched out of the catalogue —
 * a page the user named that isn't one we hold, offered back as their words.
 */
internal data class PageSuggestion(val page: String, val typed: String, val asTyped: Boolean) {

    /**
     * The row as styled text: a page offered as typed follows a dimmed "Use " in [muted]; otherwise
     * the first case-insensitive match of [typed] in the page is set in [accent] and bold.
     */
    fun text(accent: Color, muted: Color): AnnotatedString = buildAnnotatedString {
        if (asTyped) {
            withStyle(SpanStyle(color = muted)) { append("Use ") }
            // The quoted page is the user's trimmed text, with no catalogue match to bold.
            append("\"$page\"")
        } else {
            val match = page.indexOf(typed, ignoreCase = true)
            // indexOf finds an empty typed text at 0, so the check keeps an empty bold span out.
            if (typed.isNotEmpty() && match >= 0) {
                append(page.substring(0, match))
                withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
                    // A case-insensitive match spans exactly typed.length characters: page "Month
                    // view" with typed "mon" bolds "Mon" and leaves " view"... wait, "th view"
                    // plain.
                    append(page.substring(match, match + typed.length))
                }
                append(page.substring(match + typed.length))
            } else {
                append(page)
            }
        }
    }
}
