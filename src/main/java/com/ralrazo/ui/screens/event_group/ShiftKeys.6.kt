package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.SmartCal
import com.ralrazo.ui.util.readableOn

private val KeyShape = RoundedCornerShape(12.dp)

// Every key sits at one height.
private val KeyHeight = 66.dp

/**
 * A single shift key. Picked keys are filled with the key's colour; the rest show a wash of it.
 * When [count] is null the "×" and number are left out.
 *
 * The key's name is shown beneath it whenever the key has a code.
 */
@Composable
private fun ShiftKeyButton(
    key: ShiftKey,
    picked: Boolean,
    count: Int?,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val wash = shiftWash(key.colour, colors.surface)
    // A picked key's text sits on the solid key colour. An unpicked key's text sits on the wash,
    // so its ink is worked out against the wash.
    val ink = if (picked) filledInk(key.colour) else readableOn(key.colour, wash)

    // A key with a code carries its name as a label beneath it.
    val hasCode = key.code.isNotBlank()
    // The key is built once as a lambda so it can either be handed to KeyWithName or drawn on its
    // own.
    val button = @Composable {
        // The clip comes before background and clickable, so the fill and the press ripple keep
        // the rounded shape. Only unpicked keys get an outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(KeyHeight)
                .clip(KeyShape)
                .background(if (picked) key.colour else wash)
                .then(
                    if (picked) Modifier else
                        Modifier.border(
                            width = 1.dp,
                            color = key.colour.copy(alpha = 0.5f),
                            shape = KeyShape,
                        )
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a blank code and a null count the Row is empty, so the key shows only its
                // colour.
                if (hasCode) {
                    Text(
                        text = key.code,
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                }
                // Only null hides the count; a count of 0 still shows "×0".
                if (count != null) {
                    Text(
                        text = "×",
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                    Text(
                        text = count.toString(),
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                }
            }
        }
    }
    if (hasCode) KeyWithName(key.name, colors.muted, button) else button()
}

/**
 * "Day Off", always muted. Named like a shift key when [code] isn't blank; a blank code leaves
 * the name out.
 */
@Composable
private fun DayOffKeyButton(code: String, picked: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // A picked key is filled with muted, so its text switches to the background colour.
    val ink = if (picked) colors.bg else colors.muted
    val button = @Composable {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(KeyHeight)
                .clip(KeyShape)
                .background(if (picked) colors.muted else colors.muted.copy(alpha = 0.08f))
                .then(
                    if (picked) Modifier else
                        Modifier.border(1.dp, colors.muted.copy(alpha = 0.4f), KeyShape)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = code.ifBlank { "Off" }, style = SmartCal.type.shiftCode, color = ink, fontFamily = LocalBodyFontFamily.current)
        }
    }
    if (code.isNotBlank()) KeyWithName("Day Off", colors.muted, button) else button()
}

/** "+ Add": a dashed accent outline around the "+ Add" label in the same colour. */
@Composable
private fun AddKeyButton(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .clip(KeyShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws children in order, so the label is drawn over the outline.
        DashedOutline(colour = colors.accent, width = 1.5.dp)
        KeyName("+ Add", colors.accent)
    }
}
