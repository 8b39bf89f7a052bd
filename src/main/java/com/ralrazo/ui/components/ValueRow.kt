/*
 * Draws a full-width tappable row with a muted label on the left and, on the right, a value, an
 * optional accessory slot and a chevron icon. Colours come from LocalCalendarColors and the font
 * from LocalBodyFontFamily, so callers must sit inside providers for those locals. ColourSwatchDot
 * is a small circle meant for the accessory slot. The two previews wrap the row in a
 * LightSandColors provider to show it with and without an accessory.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Single-line tappable settings / form row. Muted label on the left,
 * current value + chevron on the right. Sits on top of the card
 * surface.
 *
 * @param label Section label (e.g. "TITLE", "DURATION").
 * @param value Right-hand value text. Can be a string the row
 *   formats upstream (e.g. "1h 00m").
 * @param onClick Tap handler.
 * @param valueColor Optional override for the value text colour.
 * @param accessory Optional slot rendered between the value and the
 *   trailing chevron (e.g. a [ColourSwatchDot]).
 */
@Composable
fun ValueRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    valueColor: Color? = null,
    accessory: (@Composable () -> Unit)? = null,
) {
    // Both values are read from composition locals on each composition, so the row follows
    // whatever theme the nearest provider supplies.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(10.dp)
    // Remembered so the same interaction source survives recomposition instead of being recreated
    // each time.
    val source = remember { MutableInteractionSource() }

    // Clip comes before background so the surface fill takes the rounded corners, and padding
    // comes after clickable so taps on the 16dp inset still reach onClick; the caller's modifier
    // is applied first.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.sp,
        )
        // SpaceBetween on the outer row keeps this group at the right edge; spacedBy puts 8dp
        // between each child, so without an accessory there is one gap and with one there are two.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null valueColor falls back to the theme's text colour.
            Text(
                text = value,
                color = valueColor ?: colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
            // A null accessory adds no child and so no extra gap.
            accessory?.invoke()
            // The chevron is decorative, so it has no content description.
            Icon(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.faint,
            )
        }
    }
}

/** Colour swatch dot used as a [ValueRow] accessory. */
@Composable
fun ColourSwatchDot(colour: Color, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the fixed 22dp size, and CircleShape limits the fill
    // to a circle.
    Box(
        modifier = modifier
            .size(22.dp)
            .background(colour, CircleShape),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ValueRow_Duration_Preview() {
    // ValueRow reads LocalCalendarColors, so the preview provides a palette explicitly.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ValueRow(
            label = "DURATION",
            value = "1h 00m",
            onClick = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun ValueRow_Colour_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Shows the accessory slot filled with a swatch placed between the value and the chevron.
        ValueRow(
            label = "COLOUR",
            value = "Clay",
            onClick = {},
            accessory = { ColourSwatchDot(colour = androidx.compose.ui.graphics.Color(0xFFC96442)) },
        )
    }
}
