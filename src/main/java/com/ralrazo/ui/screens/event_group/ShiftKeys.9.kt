package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors

private val KeyShape: RoundedCornerShape = TODO()

private val KeyHeight: Dp = TODO()

/** One flat shift key tile. An unpicked key shows its own coloured outline on [wash]; the picked
 *  key fills solid with its colour and wears [pickedRing] in the [colors] surface colour.
 *  [hasCode] swaps the key name for its code. [count], when positive, is drawn small in the
 *  tile's top-right corner. [ink] is the label colour, [bodyFont] the count's typeface. */
@Composable
private fun ShiftKeyButtonContent(
    picked: Boolean,
    key: ShiftKey,
    colors: CalendarColors,
    wash: Color,
    onClick: () -> Unit,
    hasCode: Boolean,
    ink: Color,
    count: Int?,
    bodyFont: FontFamily
) {
    // pickedRing sits before clip, so whatever it draws is not cut to KeyShape. clickable comes
    // after clip, so its ripple stays inside the rounded tile. The 3.dp border is added only when
    // unpicked, because a picked key is already filled with key.colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .then(
                if (picked) Modifier.pickedRing(
                    key.colour,
                    colors.surface
                )
                else Modifier
            )
            .clip(KeyShape)
            .background(if (picked) key.colour else wash)
            .then(
                if (picked) Modifier
                else Modifier.border(
                    width = 3.dp,
                    color = key.colour,
                    shape = KeyShape
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (hasCode) {
            KeyCode(
                code = key.code,
                colour = ink,
                modifier = Modifier.padding(top = 2.dp)
            )
        } else {
            KeyName(
                name = key.name,
                colour = ink
            )
        }

        // A null, zero or negative count draws nothing.
        if (count != null && count > 0) {
            // Aligned to the top-right of the Box, so the count overlays the centred label.
            Text(
                text = count.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = 5.dp,
                        end = 7.dp
                    ),
                // Quieter than the name, a little less faded on a picked key.
                color = ink.copy(alpha = if (picked) 0.85f else 0.7f),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont
            )
        }
    }
}

/** The day-off key: a dashed outline while unpicked, filled with the text colour and ringed when
 *  picked. Shows [code] when it isn't blank, otherwise the name "Day Off". */
@Composable
private fun DayOffKeyButtonContent(
    picked: Boolean,
    colors: CalendarColors,
    onClick: () -> Unit,
    code: String,
    ink: Color
) {
    // The order matches the shift key: the ring comes before clip so it is not cut off, and
    // clickable comes after it. Unpicked, the background is transparent and only the dashed
    // outline marks the tile.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .then(
                if (picked) Modifier.pickedRing(
                    colors.text,
                    colors.surface
                )
                else Modifier
            )
            .clip(KeyShape)
            .background(if (picked) colors.text else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (!picked) {
            // This is the Box's first child, so the outline draws beneath the label. A picked key
            // leaves it out because its text-coloured fill and ring mark the tile.
            DashedOutline(
                colour = colors.border,
                width = 1.dp
            )
        }

        // A blank code falls back to the name.
        if (code.isNotBlank()) {
            KeyCode(
                code = code,
                colour = ink
            )
        } else {
            KeyName(
                name = "Day Off",
                colour = ink
            )
        }
    }
}
