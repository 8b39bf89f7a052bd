/*
 * Shows the offline help as either a searchable list of guides grouped by section or a reader for
 * one guide's markdown. AllHelpScreen chooses between them by matching the guide title against
 * HelpGuide.all. A list row reports its guide's title through onOpenGuide, and the reader's back
 * chevron reports null, so nothing here remembers which guide is open beyond the guide argument.
 * Only the search text is held as state, inside GuideList, and both views share CentredHeader.
 */
package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.components.notes.MarkdownView

/** Every guide, browsable and offline. A list, then a reader for the guide you open. */
@Composable
fun AllHelpScreen(
    content: HelpContent,
    guide: String?,
    onOpenGuide: (String?) -> Unit,
    onBack: () -> Unit,
) {
    // Matching is by exact title, so a null or unknown title yields null and the list is shown; if
    // two guides share a title, the first in HelpGuide.all opens.
    val open = HelpGuide.all.find { it.title == guide }

    // The reading view replaces the list rather than stacking on it.
    if (open != null) {
        // Back in the reader reports null, the value that selects the list above, so the screen's
        // own onBack is not used while reading.
        GuideReader(guide = open, markdown = content.guide(open)) { onOpenGuide(null) }
        return
    }
    // A (String?) -> Unit can be passed where (String) -> Unit is expected, since a function type
    // accepts a wider parameter type.
    GuideList(content, onOpenGuide, onBack)
}

/** The title centred, with the back chevron hugging the left and the last word
 *  of the title in the accent colour, underlined. */
@Composable
private fun CentredHeader(title: String, onBack: () -> Unit) {
    val colors = LocalCalendarColors.current
    // With no space, lead is the empty default and accent is the whole title; for "All Help" lead
    // is "All" and accent is "Help".
    val lead = title.substringBeforeLast(' ', "")
    val accent = title.substringAfterLast(' ')
    // The Box overlays the chevron and the title; the title's 40dp side padding keeps a centred
    // title clear of the chevron.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text(
            "‹",
            fontSize = 28.sp,
            color = colors.accent,
            fontFamily = LocalBodyFontFamily.current,
            modifier = Modifier.align(Alignment.CenterStart)
                .clickable(onClick = onBack).padding(start = 0.dp, top = 4.dp,
                    end = 12.dp, bottom = 4.dp),
        )
        Text(
            buildAnnotatedString {
                // The space removed by the split is added back here, and only when there is a lead
                // word.
                if (lead.isNotEmpty()) append("$lead ")
                withStyle(SpanStyle(color = colors.accent,
                    textDecoration = TextDecoration.Underline)) { append(accent) }
            },
            fontSize = 34.sp, fontWeight = FontWeight.Bold, color = colors.text,
            fontFamily = LocalHeaderFontFamily.current, textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
        )
    }
}

/**
 * Lists every guide, or those matching the search, as tappable rows grouped into cards by section.
 */
@Composable
private fun GuideList(content: HelpContent, onOpenGuide: (String) -> Unit, onBack: () -> Unit) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // The raw query drives the field, while the trimmed copy drives matching, so a query of only
    // spaces hides the placeholder yet still lists every guide.
    var query by remember { mutableStateOf("") }
    val q = query.trim()

    // Search the guide text too, not only the title and subtitle.
    val shown = if (q.isEmpty()) HelpGuide.all else HelpGuide.all.filter { g ->
        g.title.contains(q, ignoreCase = true) ||
                g.subtitle.contains(q, ignoreCase = true) ||
                (content.guide(g)?.contains(q, ignoreCase = true) == true)
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
    ) {
        CentredHeader("All Help", onBack)
        Spacer(Modifier.height(8.dp))
        Text(
            "Everything here is on your phone. Opening it sends nothing.",
            color = colors.muted, fontSize = 13.sp, fontFamily = body,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Search field; the placeholder shows while the query is empty.
        Box(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(colors.surface).padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            if (query.isEmpty()) Text("Search help", color = colors.faint,
                fontSize = 15.sp, fontFamily = body)
            BasicTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                textStyle = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = body),
                cursorBrush = SolidColor(colors.accent), modifier = Modifier.fillMaxWidth(),
            )
        }
        // The message quotes the trimmed query, not what was typed.
        if (shown.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Nothing in help matches \"$q\".",
                color = colors.muted, fontSize = 14.sp, fontFamily = body,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
        // groupBy keeps sections in the order they first appear in HelpGuide.all and guides in
        // their original order within each, so guides of one section spread through the list still
        // land in one card.
        shown.groupBy { it.section }.forEach { (section, guides) ->
            Spacer(Modifier.height(20.dp))
            Text(section, color = colors.muted, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.14.em, fontFamily = body,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            Column(modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(colors.surface)) {
                guides.forEach { g ->
                    GuideListRow(g, colors) { onOpenGuide(g.title) }
                }
            }
        }
        // Extra space below the last card lets it scroll clear of the bottom edge; the reader does
        // the same.
        Spacer(Modifier.height(120.dp))
    }
}

/**
 * One guide as a full-width tappable row, with colours passed in by the list rather than read
 * again.
 */
@Composable
private fun GuideListRow(guide: HelpGuide, colors: CalendarColors, onClick: () -> Unit) {
    val body = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all width left over, which pins the chevron to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(guide.title, color = colors.text, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, fontFamily = body)
            Text(guide.subtitle, color = colors.muted, fontSize = 12.sp, fontFamily = body)
        }
        Text("›", color = colors.faint, fontSize = 20.sp, fontFamily = body)
    }
}

/**
 * Shows one guide's markdown under a header carrying its title, with onBack bound to the header
 * chevron.
 */
@Composable
private fun GuideReader(guide: HelpGuide, markdown: String?, onBack: () -> Unit) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
    ) {
        CentredHeader(guide.title, onBack)
        Spacer(Modifier.height(12.dp))
        // For "\n# Sync\n## Steps", the blank line and "# Sync" are dropped and "## Steps" stays,
        // since it does not start with "# "; dropping stops at the first line that is neither
        // blank nor a "# " heading, so later headings are kept.
        if (markdown == null) {
            // A guide without bundled text shows a notice instead of erroring.
            Text("This guide isn't in this build.", color = colors.muted,
                fontSize = 14.sp, fontFamily = LocalBodyFontFamily.current)
        } else {
            // Leading blank lines and the "# " title are dropped; the header already shows it.
            MarkdownView(
                markdown.lines()
                    .dropWhile { it.isBlank() || it.startsWith("# ") }
                    .joinToString("\n"),
            )
        }
        Spacer(Modifier.height(120.dp))
    }
}
