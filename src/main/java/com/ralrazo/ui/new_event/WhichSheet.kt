package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The "Which of these did you mean?" sheet: a bottom sheet that lets the user pick one of several
 * readings of what they said.
 *
 * `onChoose(index)` hands back the INDEX of the option taken, so a caller maps it to its own
 * meaning rather than re-matching on the label.
 */
@Composable
fun WhichSheet(question: ChoiceQuestion, onDismiss: () -> Unit, onChoose: (Int) -> Unit, helpTopic: String? = "screen.which-zone") {
    // The same `helpTopic` goes to the sheet and to its content. The content tags the title only
    // when the topic is non-null, and its own default is null, so only `WhichSheet` supplies
    // "screen.which-zone".
    AppBottomSheet(onDismiss = onDismiss, helpTopic = helpTopic) {
        WhichSheetContent(question = question, onChoose = onChoose, helpTopic = helpTopic)
    }
}

/**
 * The sheet's content: grab bar, title, one selectable row per option, the confirm button and the
 * optional small print.
 */
@Composable
internal fun WhichSheetContent(question: ChoiceQuestion, onChoose: (Int) -> Unit, helpTopic: String? = null) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // The option index the user has highlighted; reset whenever a different question arrives.
    var picked by remember(question) { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The grab bar: a 34×4 pill in `faint`, centred.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 12.dp, bottom = 18.dp)
                .width(34.dp)
                .height(4.dp)
                .background(colors.faint, RoundedCornerShape(2.dp)),
        )

        // The title. The quoted fragment is `accent`; the rest stays `text`.
        val title = buildAnnotatedString {
            append("By ")
            withStyle(SpanStyle(color = colors.accent)) {
                // `said` is wrapped in curly opening and closing quotes (U+201C, U+201D) and is
                // the only accented span in the title.
                append("\u201C${question.said}\u201D")
            }
            append(" do you mean?")
        }
        Text(
            title,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (helpTopic != null) Modifier.helpTopic(helpTopic) else Modifier),
            color = colors.text,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = headerFont,
            lineHeight = 29.sp,
        )

        // One card per option. `selectableGroup` makes the rows a single radio group for
        // accessibility services.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row's `index` is its position in `question.options`. That is the value `picked`
            // holds and `onChoose` later receives, so reordering the options changes what a caller
            // gets back.
            question.options.forEachIndexed { index, option ->
                ChoiceRow(
                    option = option,
                    selected = picked == index,
                    onSelect = { picked = index },
                )
            }
        }

        // The confirm button, labelled with the chosen option's own label when there is one.
        // `chosen` is null while nothing (or an out-of-range index) is picked.
        val chosen = picked?.let { question.options.getOrNull(it) }
        Button(
            onClick = { picked?.let(onChoose) },
            // Dimmed rather than hidden while nothing is picked, so the button never moves.
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .height(50.dp)
                .alpha(if (chosen == null) 0.45f else 1f),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
        ) {
            // Until a valid option is picked, `chosen` is null and the generic label shows. After
            // that, the label follows the option's own `useLabel`, so the button text can change
            // with each pick.
            Text(
                text = chosen?.useLabel ?: "Use This One",
                color = LocalCalendarColors.current.onAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }

        // The small print, only when the question carries a note.
        question.note?.let { note ->
            SmallPrint(
                note = note,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }
}

/**
 * One option as a radio row: a radio dot beside the label/detail pair, the whole row `selectable`
 * with `Role.RadioButton`.
 */
@Composable
private fun ChoiceRow(option: ChoiceOption, selected: Boolean, onSelect: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Background, border, then `selectable`, then padding. The selection covers the whole card,
    // padding included, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) colors.accentBg else colors.bg,
                RoundedCornerShape(14.dp),
            )
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) colors.accent else colors.border,
                shape = RoundedCornerShape(14.dp),
            )
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The radio dot: an accent ring and dot when selected, a `faint` ring alone when not.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(20.dp)
                .border(
                    width = 1.5.dp,
                    color = if (selected) colors.accent else colors.faint,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // An 11dp dot centred inside the 20dp ring. It leaves a gap of about 3dp around
                // the dot once the 1.5dp border is counted.
                Box(Modifier.size(11.dp).background(colors.accent, CircleShape))
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                option.label,
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = bodyFont,
            )
            // `detail` is always shown, even when empty, so every card keeps the same two-line
            // structure.
            Text(
                option.detail,
                color = colors.muted,
                fontSize = 13.5.sp,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * The small print: the note's line and, when the note has a reason, a "Why?" link that toggles the
 * reason in place, with the citation beneath it. Tapping the citation opens the note's `link`.
 */
@Composable
private fun SmallPrint(note: ChoiceNote, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val uriHandler = LocalUriHandler.current
    // Keyed on `note`, so a different note starts with the reason collapsed again.
    var open by remember(note) { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                note.line,
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = bodyFont,
                lineHeight = 15.sp,
            )
            // The "Why?" link shows only when there is a reason to reveal. Without one, the row
            // holds the note's line alone.
            if (note.why != null) {
                // A tappable underlined text link, no ripple.
                val whySource = remember { MutableInteractionSource() }
                // The padding comes after `clickable`, so the 8dp margins sit inside the tap area.
                // That gives the 11sp text a larger target than its glyphs.
                Text(
                    text = "Why?",
                    modifier = Modifier
                        .helpTopic("which.why")
                        .clickable(interactionSource = whySource, indication = null) { open = !open }
                        .padding(start = 4.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                    color = colors.accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                    textDecoration = TextDecoration.Underline,
                )
            }
        }

        // `open` can only become true through the "Why?" link, which exists only when `note.why`
        // is non-null. The `?.let` below still guards against a null `why`.
        if (open) {
            note.why?.let { why ->
                Text(
                    why,
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontFamily = bodyFont,
                    lineHeight = 16.sp,
                )
                // The citation, only when the note has one; it opens the note's link if set.
                note.citation?.let { citation ->
                    val citationSource = remember { MutableInteractionSource() }
                    Text(
                        citation,
                        modifier = Modifier.clickable(interactionSource = citationSource, indication = null) {
                            // With no `link`, the citation still looks like a link, but tapping it
                            // does nothing.
                            note.link?.let { uriHandler.openUri(it) }
                        },
                        color = colors.accent,
                        fontSize = 11.sp,
                        fontFamily = bodyFont,
                        textDecoration = TextDecoration.Underline,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Preview of the zone "did you mean" sheet over an approximated map backdrop, in the light sand
 * palette.
 */
@Preview
@Composable
private fun WhichSheetZonePreview() {
    // Provides the light sand palette so every `LocalCalendarColors.current` read below, including
    // those inside the sheet, uses it.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val colors = LocalCalendarColors.current
        Box(Modifier.fillMaxSize().background(colors.bg)) {
            Box(
                Modifier.fillMaxWidth().height(210.dp)
                    .background(Brush.linearGradient(listOf(colors.surface, colors.surface2))),
                contentAlignment = Alignment.Center,
            ) {
                // A pin mid-drop.
                Box(Modifier.size(24.dp).offset(y = (-8).dp), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(12.dp).background(colors.accent, CircleShape))
                }
            }
            // The scrim behind the sheet.
            Box(Modifier.fillMaxSize().background(colors.text.copy(alpha = 0.32f)))
            // A no-op `onDismiss` keeps the preview static.
            AppBottomSheet(onDismiss = {}) {
                WhichSheetContent(
                    question = ChoiceQuestion(
                        said = "9am Eastern",
                        options = listOf(
                            ChoiceOption("New York", "Eastern Time, UTC−4 in summer", "Use New York"),
                            ChoiceOption("Toronto", "Eastern Time, UTC−4 in summer", "Use Toronto"),
                        ),
                    ),
                    onChoose = {},
                )
            }
        }
    }
}
