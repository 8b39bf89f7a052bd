/*
 * Renders an open help page as a bottom sheet. HelpSheet looks the page up in mode.content and
 * draws its title. It hands each line to HelpSheetLine with the page's conditions, then lists the
 * page's read-more guides as buttons that call mode.openGuide. HelpSheetLine keeps only the runs
 * that show under those conditions and passes their joined text through helpText, which turns the
 * ** and backtick markers into bold and mono spans.
 */
package com.ralrazo.help

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

/**
 * The sheet for the help page [page] names: its title, then each line whose runs apply under the
 * page's conditions, then the guides it points on to. Dismissing it closes the page
 * ([HelpModeState.closePage]); a topic with no page shows nothing.
 */
@Composable
fun HelpSheet(mode: HelpModeState, page: OpenPage) {
    val help = mode.content.page(page.topic) ?: return
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    ModalBottomSheet(onDismissRequest = mode::closePage, containerColor = colors.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                help.title,
                modifier = Modifier.semantics { heading() },
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalHeaderFontFamily.current,
            )
            // Every line gets the same page.conditions; each line filters its own runs inside
            // HelpSheetLine.
            for (line in help.lines) {
                HelpSheetLine(line, page.conditions, body, mono)
            }
            // readMore is asked about the page found above, and the READ MORE heading appears only
            // when it returns at least one guide.
            val guides = mode.content.readMore(help)
            if (guides.isNotEmpty()) {
                Text(
                    "READ MORE",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    fontFamily = body,
                )
                for (guide in guides) {
                    // Each button passes the guide's title to openGuide, so that title is what
                    // identifies the guide.
                    Text(
                        guide.title,
                        modifier = Modifier
                            .clickable(role = Role.Button) { mode.openGuide(guide.title) }
                            .padding(vertical = 4.dp),
                        color = colors.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = body,
                    )
                }
            }
        }
    }
}

/** One line of a help page; nothing when none of its runs applies under [conditions]. */
@Composable
private fun HelpSheetLine(line: HelpLine, conditions: Set<String>, body: FontFamily, mono: FontFamily) {
    val colors = LocalCalendarColors.current
    // Picture lines skip the run filter, so conditions never hide them; a picture line whose
    // picture is null draws nothing.
    if (line.kind == HelpLineKind.Picture) {
        line.picture?.let { HelpPicture(it, Modifier.fillMaxWidth()) }
        return
    }
    // Runs are filtered before joining. For example, with runs "Tap", "here" and "twice" where
    // only "here" fails, the text becomes "Tap twice". Because markers are applied after the join,
    // a ** opened in one run can close in a later one.
    val runs = line.runs.filter { it.shows(conditions) }
    if (runs.isEmpty()) return
    val text = helpText(runs.joinToString(" ") { it.text }, mono)
    val question = line.kind == HelpLineKind.Question
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A named icon takes the place of the bullet. When HelpIcons.named returns null, the line
        // falls back to the bullet if it has one, or to no lead at all.
        val icon = line.icon?.let(HelpIcons::named)
        when {
            icon != null -> Image(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.padding(top = 2.dp).size(16.dp),
                colorFilter = ColorFilter.tint(colors.accent),
            )
            line.bullet -> Text("•", color = colors.accent, fontSize = 14.sp, fontFamily = body)
        }
        Text(
            text,
            color = colors.text,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = if (question) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = body,
        )
    }
}

/**
 * Help text with its markers applied: `**bold**` in bold and `` `code` `` in [mono]. A marker left
 * open runs to the end of the text.
 */
internal fun helpText(raw: String, mono: FontFamily): AnnotatedString = buildAnnotatedString {
    // bold and code toggle independently, so text inside both comes out in bold mono. Unlike
    // inlineMarkdown, ** still toggles inside a code span.
    var bold = false
    var code = false
    var i = 0
    while (i < raw.length) {
        when {
            // A double asterisk is tested before single characters, so a lone * stays as text. For
            // example, "**a**b" yields a bold "a" and a plain "b". The markers themselves are
            // never appended.
            raw.startsWith("**", i) -> { bold = !bold; i += 2 }
            raw[i] == '`' -> { code = !code; i += 1 }
            else -> {
                val style = SpanStyle(
                    fontWeight = if (bold) FontWeight.Bold else null,
                    fontFamily = if (code) mono else null,
                )
                // Each character gets its own SpanStyle, built from the current toggles. When
                // neither toggle is on, both fields are null and the character stays plain.
                withStyle(style) { append(raw[i]) }
                i += 1
            }
        }
    }
}
