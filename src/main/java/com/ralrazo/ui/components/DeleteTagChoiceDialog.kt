package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts
import com.ralrazo.ui.adaptive.handCursor

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Confirmation dialog for deleting a tag that still has events. It names the tag and its event
 * count up front, then offers each [TagEventChoice] as a selectable radio-card stating what it
 * removes (the counts come from [counts]). The default choice keeps the events; the button turns
 * danger-coloured once the chosen option deletes events.
 */
@Composable
fun DeleteTagChoiceDialog(
    tagName: String,
    counts: TagEventCounts,
    onDelete: (TagEventChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = com.ralrazo.LocalCalendarColors.current
    // The dialog starts on the choice that keeps events, so the button is not danger-coloured and
    // nothing is deleted unless the user picks another card. The choice is lost if the dialog
    // leaves composition.
    var chosen by remember { mutableStateOf(TagEventChoice.KeepEvents) }

    // The confirm lambda is remembered only against onDelete, yet it reads the delegated `chosen`
    // state when clicked, so it always sends the current choice rather than the one from the first
    // composition.
    ScopeDialog(
        title = DeleteTagText.title(tagName),
        body = buildAnnotatedString {
            // The tag name is set in accent bold and the count in bold. The remaining wording,
            // including the singular or plural form for the count, comes from DeleteTagText.
            withStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold)) { append(tagName) }
            append(" is on ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("${counts.withTag}") }
            append(DeleteTagText.eventsAndQuestion(counts.withTag))
        },
        primaryLabel = "Delete Tag",
        onPrimary = remember(onDelete) { { onDelete(chosen) } },
        secondaryLabel = null,
        onSecondary = remember { {} },
        onDismiss = onDismiss,
        primaryColour = deleteTagButtonColour(chosen, colors),
    ) {
        DeleteTagChoices(
            tagName = tagName,
            counts = counts,
            chosen = chosen,
            onChoose = remember { { chosen = it } },
        )
    }
}

/**
 * The confirm button's colour follows [choice]: the default colour for the choice that keeps the
 * events, the danger colour once the button actually deletes events.
 */
fun deleteTagButtonColour(choice: TagEventChoice, colors: com.ralrazo.CalendarColors): Color? =
    if (deletesEvents(choice)) colors.danger else null

/** Whether a choice deletes attached events — only [TagEventChoice.KeepEvents] doesn't. */
fun deletesEvents(choice: TagEventChoice): Boolean = choice != TagEventChoice.KeepEvents

/** The radio-cards, pre-numbered from the real per-tag counts. */
@Composable
private fun DeleteTagChoices(
    tagName: String,
    counts: TagEventCounts,
    chosen: TagEventChoice,
    onChoose: (TagEventChoice) -> Unit,
) {
    val colors = com.ralrazo.LocalCalendarColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // There is one card per enum entry, in declaration order. A new TagEventChoice gets a card
        // automatically, so deletedBy and DeleteTagText must handle it too.
        TagEventChoice.entries.forEach { choice ->
            val deleted = counts.deletedBy(choice)
            val selected = choice == chosen
            ChoiceRow(
                name = DeleteTagText.choiceName(choice),
                deleted = deleted,
                explanation = DeleteTagText.explanation(choice, tagName, counts),
                selected = selected,
                // The tag-only option is disabled when no event carries only this tag.
                enabled = choice != TagEventChoice.OnlyTagEvents || counts.onlyThisTag > 0,
                tint = if (deletesEvents(choice)) colors.danger else colors.accent,
                testTag = "deleteTagChoice.${choice.name}",
                onSelect = remember(onChoose, choice) { { onChoose(choice) } },
            )
        }
    }
    // The irreversibility warning appears only while the chosen option deletes events. It sits
    // outside the card Column, so it gets its own top padding instead of the 8dp card spacing.
    if (deletesEvents(chosen)) {
        Text(
            text = "This cannot be undone.",
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            color = colors.danger,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = com.ralrazo.LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

/**
 * One selectable radio-card: a bold one-line name with the deleted count, over a wrapping muted
 * explanation. Soft-tint when selected, the structural border otherwise; the accent colour for the
 * safe outcome, danger for the ones that delete. Disabled cards dim and ignore input.
 */
@Composable
private fun ChoiceRow(
    name: String,
    deleted: Int,
    explanation: String,
    selected: Boolean,
    enabled: Boolean,
    tint: Color,
    testTag: String,
    onSelect: () -> Unit,
) {
    val colors = com.ralrazo.LocalCalendarColors.current
    val font = com.ralrazo.LocalBodyFontFamily.current
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here. alpha comes first so a disabled card dims as a whole. clip
    // precedes background and selectable so the fill and the press ripple follow the rounded
    // shape. padding comes last so the whole card, padding included, takes the click.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(rowBackground(selected, tint, colors))
            .border(
                width = 1.dp,
                color = if (selected) tint else colors.border,
                shape = shape,
            )
            .handCursor(enabled)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .padding(horizontal = 11.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot takes the card's tint, so a selected deleting option shows danger in the ring,
        // the border and the fill together.
        RadioDot(selected = selected, tint = tint, colors = colors)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = buildAnnotatedString {
                    append(name)
                    // This span overrides the Text's bold and colour, so the deleted count reads
                    // muted and normal weight beside the bold name.
                    withStyle(SpanStyle(color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Normal)) {
                        append(" ")
                        append(DeleteTagText.deletedCount(deleted))
                    }
                },
                color = colors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
                lineHeight = 22.sp,
            )
            Text(
                text = explanation,
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = font,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * A card's fill: the plain surface when unselected; when selected, the accent's own soft background,
 * or any other tint blended faintly over the surface.
 */
private fun rowBackground(selected: Boolean, tint: Color, colors: CalendarColors): Color =
    when {
        // An unselected card is always the plain surface, whatever its tint.
        !selected -> colors.surface2
        // The accent has its own soft background. Any other tint is blended at 14% over the
        // surface so the fill stays opaque: each channel is 0.14 × tint + 0.86 × surface.
        tint == colors.accent -> colors.accentBg
        else -> tint.copy(alpha = 0.14f).compositeOver(colors.surface2)
    }

/** The selection indicator: a round ring, filled with the row's tint when chosen. */
@Composable
private fun RadioDot(selected: Boolean, tint: Color, colors: com.ralrazo.CalendarColors) {
    Box(
        modifier = Modifier
            .padding(top = 1.dp)
            .size(20.dp)
            .clip(CircleShape)
            .border(2.dp, if (selected) tint else colors.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // The inner dot is 10dp inside a 20dp ring with a 2dp border, leaving a 3dp gap on
            // each side: (20 − 2×2 − 10) / 2.
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(tint))
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DeleteTagChoiceDialog_Preview() {
    CompositionLocalProvider(com.ralrazo.LocalCalendarColors provides LightSandColors) {
        // Here onlyThisTag is above zero, so every card is enabled and shows its count.
        DeleteTagChoiceDialog(
            tagName = "work",
            counts = TagEventCounts(withTag = 84, onlyThisTag = 62),
            onDelete = {},
            onDismiss = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DeleteTagChoiceDialog_NoneOnlyThisTag_Preview() {
    CompositionLocalProvider(com.ralrazo.LocalCalendarColors provides LightSandColors) {
        DeleteTagChoiceDialog(
            tagName = "check-up",
            // Every event on it also carries another tag: "Tag only …" is offered but disabled at 0.
            counts = TagEventCounts(withTag = 42, onlyThisTag = 0),
            onDelete = {},
            onDismiss = {},
        )
    }
}
