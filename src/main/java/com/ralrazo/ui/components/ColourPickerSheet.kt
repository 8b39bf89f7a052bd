/*
 * Shows a colour-picking bottom sheet: an HSV picker seeded from the current colour, an optional
 * row of suggested swatches, and a Continue button that only dismisses. Every change, whether from
 * the picker or from a swatch, goes straight to onColourChanged, so the caller owns the chosen
 * colour. A swatch tap also stores the swatch and bumps a counter; the picker is keyed on that
 * counter, so it is rebuilt from the swatch. PresetSwatch draws each circular swatch and marks it
 * active when its hex matches the caller's colour.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.inputs.HsvColorPicker
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Bottom sheet for picking an event colour.  Hosts the [HsvColorPicker],
 * an optional row of suggested swatches and a Continue button.
 */
@Composable
fun ColourPickerSheet(
    colour: Colour,
    onColourChanged: (Colour) -> Unit,
    theme: ThemeColourTransformer.Theme,
    onDismiss: () -> Unit,
    /** Event title handed to the picker. */
    eventTitle: String? = "Event",
    /** Colours offered as swatches below the picker. */
    suggestions: List<Colour> = emptyList()
) {
    // The calendar palette supplies the muted label colour, the button's accent fill and the
    // button text colour.
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Last swatch tapped, and a counter used to re-key the picker so it is
    // re-seeded from that swatch.
    var tappedSwatch by remember { mutableStateOf<Colour?>(null) }
    // A counter is used instead of keying on tappedSwatch so that tapping the same swatch twice
    // still rebuilds the picker. For example, tap a blue swatch, drag the picker to green, then
    // tap blue again: the counter goes from 1 to 2 and the picker resets to blue.
    var swatchTaps by remember { mutableIntStateOf(0) }

    AppBottomSheet(
        onDismiss = onDismiss,
        title = "Event Colour",
        helpTopic = "screen.colour"
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Inside a sub-panel the host already shows the title.
            val inSubPanel = inSubPanel()
            // The sheet is given the same title and help topic, so this header adds a visible
            // title only outside a sub-panel.
            if (!inSubPanel) {
                StandardSheetHeader(
                    title = "Event Colour",
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .helpTopic("screen.colour")
                )
            }

            // Keying on the tap counter recreates the picker, dropping its
            // internal state so it starts from the tapped swatch.
            key(swatchTaps) {
                // Once any swatch has been tapped, the seed stays that swatch even if the caller
                // later passes a different colour. Before any tap, it follows the colour
                // parameter.
                val seedColour = tappedSwatch ?: colour
                HsvColorPicker(
                    colour = seedColour,
                    onColorChanged = onColourChanged,
                    currentTheme = theme,
                    tagName = eventTitle ?: "Event"
                )
            }

            // With no suggestions, the label and the swatch row are left out entirely.
            if (suggestions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "SUGGESTED FOR THIS TITLE",
                        color = c.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = bodyFont,
                        letterSpacing = 1.sp
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Active state is checked against the caller's colour, not tappedSwatch,
                        // and the check ignores case: a swatch with hex "2196f3" is active when
                        // colour.hex is "2196F3". If two suggestions share a hex, both show as
                        // active.
                        suggestions.forEach { sw ->
                            PresetSwatch(
                                colour = sw,
                                isActive = sw.hex.equals(colour.hex, ignoreCase = true),
                                onClick = {
                                    onColourChanged(sw)
                                    tappedSwatch = sw
                                    swatchTaps++
                                }
                            )
                        }
                    }
                }
            }

            // Continue button dismisses the sheet.
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = c.accent
                )
            ) {
                // Continue does not report a colour; the caller already has the latest value from
                // onColourChanged.
                Text(
                    text = "Continue",
                    color = c.bg,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    fontFamily = bodyFont
                )
            }
        }
    }
}

/**
 * Draws one 32 dp circular swatch that runs onClick when tapped.
 */
@Composable
fun PresetSwatch(
    colour: Colour,
    isActive: Boolean,
    onClick: () -> Unit
) {
    // Exposed to accessibility as a selectable button labelled with the hex.
    val c = LocalCalendarColors.current
    // Clipping to a circle first keeps the tap area and fill round. When inactive, the 2 dp border
    // is transparent rather than absent, and indication = null means a tap shows no ripple.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(colour.asComposeColor(), CircleShape)
            .border(
                width = 2.dp,
                color = if (isActive) c.text else Color.Transparent,
                shape = CircleShape
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .a11yLabel(
                label = "Colour ${colour.hexRgb.uppercase()}",
                role = Role.Button,
                selected = isActive
            )
    )
}

/**
 * Preview of the sheet with no suggestions, so only the picker and the Continue button appear.
 */
@Preview
@Composable
private fun ColourPickerSheet_Preview() {
    // The light sand palette is provided so the preview does not depend on the ambient
    // LocalCalendarColors value.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors
    ) {
        // fromHex returns a nullable value, and the !! makes the preview throw if that hex fails
        // to parse. The theme is simply the first entry of the Theme enum.
        ColourPickerSheet(
            colour = Colour.fromHex("2196F3")!!,
            onColourChanged = {},
            theme = ThemeColourTransformer.Theme.entries.first(),
            onDismiss = {}
        )
    }
}
