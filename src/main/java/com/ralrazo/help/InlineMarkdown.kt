package com.ralrazo.help

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.ralrazo.CalendarColors

/**
 * Callout text with its markers applied: `**bold**` in bold, `_words_` in italics and
 * `` `code` `` in [mono] on the raised surface colour. Markers inside a code span are kept as
 * text; a marker left open runs to the end of the text.
 */
internal fun String.inlineMarkdown(colors: CalendarColors, mono: FontFamily): AnnotatedString =
    buildAnnotatedString {
        val raw = this@inlineMarkdown
        var bold = false
        var italic = false
        var code = false
        var i = 0
        while (i < raw.length) {
            when {
                raw[i] == '`' -> { code = !code; i += 1 }
                !code && raw.startsWith("**", i) -> { bold = !bold; i += 2 }
                !code && raw[i] == '_' -> { italic = !italic; i += 1 }
                else -> {
                    val style = SpanStyle(
                        fontWeight = if (bold) FontWeight.Bold else null,
                        fontStyle = if (italic) FontStyle.Italic else null,
                        fontFamily = if (code) mono else null,
                        background = if (code) colors.surface2 else Color.Unspecified,
                    )
                    withStyle(style) { append(raw[i]) }
                    i += 1
                }
            }
        }
    }
