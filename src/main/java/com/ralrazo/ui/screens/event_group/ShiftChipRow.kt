/*
 * Draws a wrapping row of pill-shaped shift selectors, one per seed. ShiftChipRow looks up each
 * seed's id in the selected id, done set and count map, and passes the results to ShiftChip, which
 * draws the pill. ShiftChip reads its colours, font and theme mode from composition locals. When
 * onSelect is null, no chip gets a click handler.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.colours.asComposeColor

/**
 * Pill-shaped shift selector. Selected pill sits on the accent background
 * with an accent border; unselected sits on the surface plane. Each pill shows
 * a dot in the shift's own colour. Optional per-shift done flag and event
 * count render in the chip when callers have that data.
 */
@Composable
fun ShiftChipRow(
    seeds: List<ShiftSeed>,
    selectedId: String? = null,
    doneIds: Set<String> = emptySet(),
    counts: Map<String, Int> = emptyMap(),
    onSelect: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Chips wrap onto further lines when the width runs out, with 8dp gaps both across and between
    // lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every lookup goes by seed id, so two seeds sharing an id both match the same selection,
        // done flag and count.
        seeds.forEach { seed ->
            // Remember the click closure per (onSelect, seed) pair so an
            // unchanged chip keeps a stable callback across recompositions.
            val chipOnClick = if (onSelect == null) null
                              else remember(onSelect, seed) { { onSelect(seed.id) } }
            // A null selectedId matches no seed, so no chip is selected; an id missing from counts
            // gives null, which hides the count.
            ShiftChip(
                seed = seed,
                selected = seed.id == selectedId,
                done = seed.id in doneIds,
                count = counts[seed.id],
                onClick = chipOnClick,
            )
        }
    }
}

/**
 * Selection changes the background, the border width and colour, and the text colours; done and
 * count only add trailing marks.
 */
@Composable
private fun ShiftChip(
    seed: ShiftSeed,
    selected: Boolean,
    done: Boolean,
    count: Int?,
    onClick: (() -> Unit)?,
) {
    val colors = LocalCalendarColors.current
    val fontFamily = LocalBodyFontFamily.current
    val themeMode = LocalCalendarThemeMode.current
    // A 99dp corner radius is more than half the 36dp height, so both ends are drawn as full
    // semicircles.
    val shape = RoundedCornerShape(99.dp)
    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(shape)
            .background(if (selected) colors.accentBg else colors.surface)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) colors.accent else colors.border,
                shape = shape,
            )
            .then(
                if (onClick != null) {
                    // With indication set to null, a press shows no ripple or highlight; only
                    // onClick reacts.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    // Without a handler the chain gets an empty Modifier, so the pill draws the
                    // same but ignores taps.
                    Modifier
                }
            )
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dot takes the seed's colour resolved for the current theme mode and gets a 1dp
        // outline in the theme border colour.
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(seed.colour.colourForTheme(themeMode).asComposeColor())
                .border(1.dp, colors.border, CircleShape),
        )
        // The name is limited to one line, so a long name is cut off instead of making the pill
        // taller.
        Text(
            text = seed.name,
            color = if (selected) colors.text else colors.muted,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            maxLines = 1,
        )
        // A count of zero still shows as "0"; only a null count hides this text.
        if (count != null) {
            Text(
                text = count.toString(),
                color = if (selected) colors.accent else colors.faint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            )
        }
        // When the chip also has a count, the check mark comes after it.
        if (done) {
            Text(
                text = "✓",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            )
        }
    }
}
