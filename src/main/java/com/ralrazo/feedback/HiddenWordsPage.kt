/*
 * Renders a static help page that explains the markers which replace the user's own words.
 * HiddenWordsPage stacks a header, an intro line and one fixed before/after sample. It then fills
 * sections from three lists in HiddenWordsCopy: symbol tables, examples and reasons. Each private
 * composable reads colors and fonts from composition locals itself, so nothing is passed down
 * except the copy data. The only state held is the scroll positions, which are remembered per
 * scroll container.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.components.MoreScreenGutter
import com.ralrazo.ui.components.MoreScreenHeader

/**
 * The "How your words are hidden" page: what each marker symbol in the files
 * means, before/after examples, and why text is replaced this way.
 *
 * Displays no user data.
 */
@Composable
fun HiddenWordsPage(onBack: () -> Unit) {
    // Read once here for the page's own Text. The child composables read the same locals again
    // rather than taking them as parameters.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // verticalScroll sits before padding, so the horizontal gutter is applied inside the scrolled
    // content and scrolls along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MoreScreenGutter),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // onBack is handed to the header as is. This page never calls it directly.
        MoreScreenHeader(
            title = "How Your Words Are Hidden",
            onBack = onBack,
            titleSize = 22.sp,
        )

        Text(
            text = "Anything you wrote is swapped for a marker before the files are made: titles, tags, names, places and links.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = inter,
            lineHeight = 21.sp,
        )

        // This sample is hard-coded and does not come from HiddenWordsCopy, so editing the copy
        // object leaves it unchanged.
        MarkerExample()

        // Emits one titled section per entry, in list order. An empty list simply adds nothing
        // between the sample and the examples.
        HiddenWordsCopy.sections.forEach { SymbolSection(it) }

        FeedbackSection(label = "EXAMPLES") {
            HiddenWordsCopy.examples.forEach { ExampleBlock(it) }
        }

        FeedbackSection(label = "WHY IT WORKS THIS WAY") {
            FeedbackCard {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each reason is destructured into its first two components, a bold opening
                    // and the rest of the sentence.
                    HiddenWordsCopy.reasons.forEach { (opening, rest) ->
                        Reason(opening = opening, rest = rest)
                    }
                }
            }
        }

        // The column's 14dp spacing also applies before this spacer, so the page ends with 34dp of
        // space below the last section.
        Spacer(Modifier.height(20.dp))
    }
}

/** Before/after: a word on the left, the marker it becomes on the right. */
@Composable
private fun MarkerExample() {
    val colors = LocalCalendarColors.current
    // The background and the border use the same shape so that their rounded corners line up.
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Work",
            color = colors.text,
            fontSize = 15.sp,
            fontFamily = LocalBodyFontFamily.current,
            fontWeight = FontWeight.SemiBold,
        )
        // The content description gives screen readers a word to read between the two texts, such
        // as "Work becomes …".
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "becomes",
            modifier = Modifier.size(18.dp),
            tint = colors.faint,
        )
        // A fixed literal in the mono font and accent color, matching how SymbolRow styles
        // symbols.
        Text(
            text = "<title#1 4: 1X3x>",
            color = colors.accent,
            fontSize = 13.sp,
            fontFamily = LocalMonoFontFamily.current,
        )
    }
}

/**
 * Builds one titled section: a card of symbol rows with a divider between neighbours, followed by
 * an optional note. When note is null, nothing is drawn under the card.
 */
@Composable
private fun SymbolSection(section: HiddenWordsCopy.Section) {
    val colors = LocalCalendarColors.current
    FeedbackSection(label = section.title) {
        FeedbackCard {
            section.symbols.forEachIndexed { index, symbol ->
                if (index > 0) FeedbackRowDivider()
                SymbolRow(symbol)
            }
        }
        section.note?.let {
            Text(
                text = it,
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Lays out the symbol in a fixed 78dp column, and the meaning takes the remaining width through
 * weight. Top alignment keeps the symbol level with the first line when the meaning wraps.
 */
@Composable
private fun SymbolRow(symbol: HiddenWordsCopy.Symbol) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Soft wrapping stays on here, so a symbol wider than 78dp wraps inside its column instead
        // of pushing the meaning aside.
        Text(
            text = symbol.symbol,
            modifier = Modifier.width(78.dp),
            color = colors.accent,
            fontSize = 12.5.sp,
            fontFamily = LocalMonoFontFamily.current,
            lineHeight = 19.sp,
        )
        Text(
            text = symbol.meaning,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 13.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 19.sp,
        )
    }
}

/** A caption over the marker text, which scrolls sideways instead of wrapping. */
@Composable
private fun ExampleBlock(example: HiddenWordsCopy.Example) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = example.caption,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 18.sp,
        )
        // horizontalScroll comes after background and border, so the framed box stays put while
        // the text slides inside it. Because softWrap is false, a long marker stays on one line
        // and must be scrolled to be read.
        Text(
            text = example.marker,
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface2, shape)
                .border(1.dp, colors.border, shape)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 9.dp),
            color = colors.text,
            fontSize = 12.sp,
            fontFamily = LocalMonoFontFamily.current,
            softWrap = false,
        )
    }
}

/**
 * Builds one sentence in which the opening is bold in the main text color and the rest uses the
 * muted default color.
 */
@Composable
private fun Reason(opening: String, rest: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = colors.text,
                    fontWeight = FontWeight.SemiBold,
                ),
            ) {
                append(opening)
            }
            // The joining space is added outside the bold span, so the copy strings should not
            // carry their own separating spaces, or the gap doubles.
            append(" ")
            append(rest)
        },
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 19.sp,
    )
}
