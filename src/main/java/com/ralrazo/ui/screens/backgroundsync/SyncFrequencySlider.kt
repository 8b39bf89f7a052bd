package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.SyncFrequency
import com.ralrazo.background.SyncSliderStops
import com.ralrazo.background.SyncZone
import com.ralrazo.lightSandColors

/**
 * The frequency slider: a single Material [Slider] whose positions map to the [SyncSliderStops].
 * The track is the [SyncZoneLine] gradient, and the state description names the selected
 * frequency instead of a percentage.
 */
@Composable
fun SyncFrequencySlider(
    frequency: SyncFrequency,
    onChange: (SyncFrequency) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours are read once here and passed into the thumb and track lambdas.
    val colors = LocalCalendarColors.current
    // One interaction source is shared by the Slider and the custom thumb, so the thumb shows the
    // slider's press and drag state.
    val interaction = remember { MutableInteractionSource() }
    Column(modifier.fillMaxWidth()) {
        // Value comes from frequency, so the thumb moves only when the caller passes a new stop
        // back. onValueChange fires for every drag fraction; snapping and comparing calls onChange
        // once per stop change rather than on every pixel of drag.
        Slider(
            value = SyncSliderStops.positionOf(frequency),
            onValueChange = { fraction ->
                val snapped = SyncSliderStops.nearest(fraction)
                if (snapped != frequency) onChange(snapped)
            },
            // Announce the frequency label rather than a percentage.
            modifier = Modifier.semantics { stateDescription = "Sync ${frequency.label}" },
            interactionSource = interaction,
            thumb = { InkBarThumb(interaction = interaction, colors = colors) },
            track = { SyncZoneLine(colors) },
        )
        SliderEnds(colors)
    }
}

/** Material thumb in the text colour, sitting on a page-coloured rounded chip. */
@Composable
private fun InkBarThumb(interaction: MutableInteractionSource, colors: CalendarColors) {
    // The page-coloured chip, 3 dp wider on each side, separates the thumb from the gradient
    // beneath it.
    Box(
        modifier = Modifier
            .background(colors.bg, RoundedCornerShape(5.dp))
            .padding(horizontal = 3.dp, vertical = 0.dp),
    ) {
        SliderDefaults.Thumb(
            interactionSource = interaction,
            colors = SliderDefaults.colors(thumbColor = colors.text),
        )
    }
}

/** The sync track: a 12 dp rounded bar painted with the zone gradient. */
@Composable
fun SyncZoneLine(colors: CalendarColors, modifier: Modifier = Modifier) {
    // A corner radius of 6 dp is half the 12 dp height, which gives the bar fully round ends.
    Box(
        modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(zoneBrush(colors))
    )
}

/** The colour a [zone] reads as: Red = `danger`, Green = `statusOk`, Amber = the accent. */
fun CalendarColors.zoneColour(zone: SyncZone): Color = when (zone) {
    SyncZone.Red -> danger
    SyncZone.Green -> statusOk
    SyncZone.Amber -> accent
}

/** A deeper danger tone for the start of the line, blended from the text colour toward `danger`. */
fun CalendarColors.deepDanger(): Color = lerp(text, danger, 0.45f)

// Left to right: deep danger → danger → status-ok → accent.
private fun zoneBrush(colors: CalendarColors): Brush = Brush.horizontalGradient(
    0.00f to colors.deepDanger(),
    0.14f to colors.danger,
    0.21f to colors.danger,
    0.27f to colors.statusOk,
    0.66f to colors.statusOk,
    0.76f to colors.accent,
    1.00f to colors.accent,
)

@Composable
private fun SliderEnds(colors: CalendarColors) {
    // SpaceBetween pins the two labels to the ends of the track.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // List order sets placement under SpaceBetween: the first label sits at the left end of
        // the track, the second at the right.
        listOf("MORE OFTEN", "LESS OFTEN").forEach { end ->
            Text(
                text = end,
                color = colors.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalBodyFontFamily.current,
                letterSpacing = 0.9.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

// Light sand surface.
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SyncFrequencySlider_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // nearest(0f) picks the stop at the far left of the slider for the preview.
        SyncFrequencySlider(frequency = SyncSliderStops.nearest(0f), onChange = {})
    }
}
