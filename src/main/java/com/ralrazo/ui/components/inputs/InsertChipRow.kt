/*
 * Renders a template-variable insert control: a wrapping row of chips for at most the first three
 * variables plus a text toggle, and below it an animated panel listing every variable. Each chip
 * and each panel row builds the same "{{ path }}" string from the variable's path and hands it to
 * the caller's onInsert, so the actual insertion happens elsewhere. The toggle flips one
 * remembered flag, which both relabels the toggle and drives the panel's visibility. Colors come
 * from LocalCalendarColors and descriptions use LocalBodyFontFamily; all other text is monospace.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.notes.TemplateVariable
import com.ralrazo.ui.adaptive.clickable

/**
 * Quick-insert token row.
 *
 * Top row (always visible): the first 3 variables as tokens, plus a "more…"
 * control at the end.
 *
 * Tap a token to insert it via [onInsert]. Tap "more…" to expand a
 * collapsible list of every variable, each row: token + dim description +
 * faded example. Collapsed by default.
 */
@Composable
fun InsertChipRow(
    variables: List<TemplateVariable>,
    onInsert: (String) -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    // Held with remember rather than rememberSaveable, so the panel starts collapsed again
    // whenever this composable re-enters composition or the configuration changes.
    var expanded by remember { mutableStateOf(false) }

    // Keyed on variables, so the slice is recomputed only when an unequal list arrives; take(3)
    // returns fewer items for short lists, so two variables give two chips and an empty list
    // leaves only the toggle.
    val quickTokens = remember(variables) { variables.take(3) }

    Column(modifier = modifier) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // FlowRow wraps chips onto a new line when the width runs out, keeping the 8dp gap in
            // both directions.
            for (variable in quickTokens) {
                InsertChip(
                    label = variable.path,
                    onClick = { onInsert("{{ ${variable.path} }}") }
                )
            }
            // The label names what a tap will do: it reads "more…" while collapsed and "less"
            // while expanded.
            val moreLabel = if (expanded) "less" else "more…"
            // Remembered so the same interaction source survives recomposition and press or ripple
            // state is not lost mid-gesture.
            val moreSource = remember { MutableInteractionSource() }
            Text(
                text = moreLabel,
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(interactionSource = moreSource, indication = LocalIndication.current, onClick = { expanded = !expanded })
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }

        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            Column(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                    .background(colors.surface)
            ) {
                // Iterates the full list, so while expanded the first three variables appear both
                // as chips and as rows.
                variables.forEach { variable ->
                    VariableRow(
                        variable = variable,
                        onInsert = { onInsert("{{ ${variable.path} }}") }
                    )
                }
            }
        }
    }
}

@Composable
private fun VariableRow(
    variable: TemplateVariable,
    onInsert: () -> Unit
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Each row remembers its own source, so pressing one row shows the indication on that row
    // only.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = LocalIndication.current, onClick = onInsert)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column the width left after the spacer and the example, so a long
        // description is ellipsized to one line instead of squeezing the example.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = variable.path,
                color = colors.text,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = variable.description,
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(12.dp))
        // The example is limited to one line but sets no overflow, so overlong text is cut off
        // without an ellipsis.
        Text(
            text = variable.example,
            color = colors.faint,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

@Composable
private fun InsertChip(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val source = remember { MutableInteractionSource() }
    Text(
        text = label,
        color = colors.text,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(colors.surface2)
            .clickable(interactionSource = source, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
