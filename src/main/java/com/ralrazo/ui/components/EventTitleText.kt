package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.ralrazo.ui.calendar.title.DrawnWord
import com.ralrazo.ui.calendar.title.TitleWord
import com.ralrazo.ui.calendar.title.TitleWordRole
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour

/**
 * An event title with its location qualifier in an inline span faded to
 * three quarters of [textColor]'s alpha — `Stand-up (Cambridge)`.
 *
 * [underlined], when given, underlines that range of the title.
 */
fun composedEventName(
    title: String,
    qualifier: String?,
    textColor: Color,
    underlined: IntRange? = null,
): AnnotatedString =
    buildAnnotatedString {
        val qualifierColor = toColour(textColor).withAlpha(0.75).asComposeColor()
        append(title)
        if (underlined != null) {
            // IntRange is inclusive but addStyle's end is exclusive, hence last + 1: 0..4
            // underlines five characters. Indices count from the title's start, before the
            // qualifier is appended.
            addStyle(
                SpanStyle(textDecoration = TextDecoration.Underline),
                underlined.first,
                underlined.last + 1,
            )
        }
        qualifier?.let {
            withStyle(SpanStyle(color = qualifierColor)) {
                append(" ($it)")
            }
        }
    }

/**
 * Every word the renderer can draw for an event: the title's words, then
 * the bracketed qualifier's. The title and the qualifier are different
 * *kinds* of word, kept apart here so the qualifier can be set in its
 * faded colour after wrapping.
 */
fun eventTitleWords(
    title: String,
    qualifier: String?,
): List<TitleWord> =
    buildList {
        splitWords(title).forEach { add(TitleWord(it, TitleWordRole.Title)) }
        // Brackets are added before splitting, so they stick to the qualifier's first and last
        // words: "New York" gives "(New" and "York)".
        qualifier?.let { splitWords("($it)").forEach { word -> add(TitleWord(word, TitleWordRole.Qualifier)) } }
    }

private val Whitespace = Regex("""\s+""")

/**
 * Leading or trailing whitespace makes split yield empty strings (" a b " gives "", "a", "b", ""),
 * which the filter drops. A blank title yields no words.
 */
private fun splitWords(text: String): List<String> =
    text.split(Whitespace).filter { it.isNotEmpty() }

/**
 * Lays [lines] out as they were fitted, colouring the qualifier in its
 * faded colour. Space is dropped back in *inside* a line only — the
 * lines are already broken where they must be, so their order and
 * content are reproduced exactly.
 */
fun fittedEventName(
    lines: List<List<DrawnWord>>,
    textColor: Color,
): AnnotatedString =
    buildAnnotatedString {
        val qualifierColor = toColour(textColor).withAlpha(0.75).asComposeColor()
        lines.forEachIndexed { index, line ->
            if (index > 0) append('\n')
            line.forEachIndexed { wordIndex, word ->
                if (wordIndex > 0) append(' ')
                if (word.role == TitleWordRole.Qualifier) {
                    withStyle(SpanStyle(color = qualifierColor)) { append(word.text) }
                } else {
                    append(word.text)
                }
            }
        }
    }
