/*
 * Renders a modal warning that an item is unfinished, naming what it still lacks and offering
 * either a return to editing or discarding it. The public composable reads theme colors and fonts
 * from composition locals, builds the message from the noun and the missing list, and passes both
 * choices to a private pill-shaped button. A list extension turns the missing parts into an
 * English phrase.
 */
package com.ralrazo.ui.screens.variant_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable

/**
 * A data-entry guard, not a destructive confirmation.
 *
 * Shown when an item is about to be finished while it still misses required
 * parts. The choice is between going back to finish it ("Keep editing") or
 * knowingly leaving it out of the group ("Leave it out").
 */
@Composable
fun IncompleteShiftDialog(
    noun: String,
    missing: List<String>,
    onKeepEditing: () -> Unit,
    onDiscard: () -> Unit
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    // Lowercased so the noun reads mid-sentence, e.g. "Shift" gives "This shift is not finished".
    val lower = noun.lowercase()

    // Keeps the dialog's labels unselectable even when an enclosing SelectionContainer would make
    // text selectable.
    DisableSelection {
        // Back press or outside tap runs the same callback as "Keep editing", so only the explicit
        // button ever discards.
        Dialog(onDismissRequest = onKeepEditing) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(18.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "This $lower is not finished",
                    color = colors.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = headerFont,
                    textAlign = TextAlign.Center
                )
                // The wording depends on asSentence. An empty list reads "It still needs more."
                // Three items, e.g. "a start", "a role", "a place", read "a start, a role and a
                // place".
                Text(
                    text = "It still needs ${missing.asSentence()}.",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colors.muted,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
                Text(
                    text = "Finishing now would leave it out of the group.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colors.muted,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
                // The intended action reads as primary. "Leave it out" is the
                // deliberate exception and is offered as an equal-weight escape,
                // not a pre-selected destructive default.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Declared first, so in a left-to-right layout it sits left of "Keep editing".
                    // With weight 1f on both, the row width left after the 11dp gap is split
                    // evenly.
                    DialogButton(
                        label = "Leave it out",
                        filled = false,
                        onClick = onDiscard,
                        modifier = Modifier.weight(1f)
                    )
                    DialogButton(
                        label = "Keep editing",
                        filled = true,
                        onClick = onKeepEditing,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Draws one dialog action as either an accent-filled or an outlined pill, with the whole rounded
 * area clickable through the app's own clickable modifier.
 */
@Composable
private fun DialogButton(
    label: String,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A 23dp radius is half the 46dp height, so each end is a full semicircle.
    val shape = RoundedCornerShape(23.dp)
    // The clip comes before the fill, so the accent background follows the rounded shape instead
    // of a rectangle. The outline variant draws its border with the same shape.
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(shape)
            .then(
                if (filled) Modifier.background(colors.accent)
                else Modifier.border(1.dp, colors.border, shape)
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label uses onAccent on the filled variant to contrast with the accent background,
        // and the muted color on the outlined one.
        Text(
            text = label,
            color = if (filled) LocalCalendarColors.current.onAccent else colors.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont
        )
    }
}

/**
 * Joins the items with commas and puts "and" only before the last one, with no comma before "and".
 */
private fun List<String>.asSentence(): String = when (size) {
    // An empty list still yields a word, so the sentence stays grammatical even when no parts are
    // named.
    0 -> "more"
    1 -> first()
    // Two items get only "and". A comma would otherwise come from the general branch's
    // joinToString only when there are three or more items.
    2 -> "${first()} and ${last()}"
    else -> "${dropLast(1).joinToString(", ")} and ${last()}"
}
