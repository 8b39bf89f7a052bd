package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.util.readableOn

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Single-select shift picker: a wrapping, centred row of chips, one per shift.
 *
 * Each chip tracks its shift [ShiftKey.colour]. The picked chip is FILLED with
 * that exact colour (ink via `filledInk`), ringed by `pickedRing` and shows no
 * outline; un-picked chips keep a soft wash with its readable ink
 * (`readableOn`) and a single 3dp outline in the shift colour.
 */
@Composable
fun ShiftPickerChips(
    shifts: List<ShiftKey>,
    pickedId: String?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        for (shift in shifts) {
            // A null pickedId leaves every chip un-picked. If two shifts share an id, both show as
            // picked.
            val picked = shift.id == pickedId
            ShiftPickerChip(
                shift = shift,
                picked = picked,
                onClick = { onPick(shift.id) },
            )
        }
    }
}

@Composable
private fun ShiftPickerChip(
    shift: ShiftKey,
    picked: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Un-selected: the soft wash + its readable ink. The shift tone is the
    // readability source AND the single-border outline colour.
    val softWash = shiftWash(shift.colour, colors.bg)

    // The ink is matched to whatever is actually behind the text: the full shift colour when
    // picked, the soft wash otherwise.
    val ink = if (picked) filledInk(shift.colour) else readableOn(shift.colour, softWash)

    // Order matters: pickedRing comes before clip so the ring is not cut by the chip shape, clip
    // comes before background so the fill is rounded, and padding comes last so it insets only the
    // text inside the fixed 36dp height.
    val outerModifier = Modifier
        .height(36.dp)
        .then(
            if (picked) {
                // Selected: FILLED with the exact shift colour, no outline; the
                // picked ring sets it off the page.
                Modifier
                    .pickedRing(colour = shift.colour, gap = colors.bg, shape = ChipShape)
                    .clip(ChipShape)
                    .background(shift.colour)
            } else {
                Modifier.clip(ChipShape).background(softWash)
            },
        )
        // Only un-selected chips get an outline ringing the soft wash.
        .then(
            if (picked) Modifier
            else Modifier.border(width = 3.dp, color = shift.colour, shape = ChipShape),
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp)

    Box(modifier = outerModifier, contentAlignment = Alignment.Center) {
        // One line with an ellipsis keeps the 36dp height fixed when a name is wider than the row.
        Text(
            text = shift.name,
            color = ink,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The 50 is a percent of the shorter side, so a 36dp-high chip gets 18dp corners and becomes a
 * pill.
 */
private val ChipShape = RoundedCornerShape(50)

@Preview
@Composable
private fun ShiftPickerChips_Preview() {
    // The chips read LocalCalendarColors, so the preview has to provide a palette.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ShiftPickerChips(
            shifts = listOf(
                ShiftKey(id = "a", name = "A", code = "", colour = Color(0xFFE57373)),
                ShiftKey(id = "b", name = "B", code = "", colour = Color(0xFF64B5F6)),
                ShiftKey(id = "c", name = "C", code = "", colour = Color(0xFF81C784)),
            ),
            pickedId = "a",
            onPick = {},
        )
    }
}
