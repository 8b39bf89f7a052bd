package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor

/**
 * HSV colour picker with a saturation/value panel, a hue bar, an editable hex field
 * and a preview of the colour as a themed tag.
 */
@Composable
fun HsvColorPicker(
    colour: Colour,
    onColorChanged: (Colour) -> Unit,
    currentTheme: ThemeColourTransformer.Theme,
    modifier: Modifier = Modifier,
    tagName: String = "Tag",
    onHexInputFocusChanged: (Boolean) -> Unit = {}
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // The HSV state below is seeded from this only on first composition; a later change to colour
    // recomputes initialHsv but does not reset hue, saturation or brightness.
    val initialHsv = remember(colour) { colour.hsv }
    var hue by remember { mutableStateOf(initialHsv.hue.toFloat()) }
    var saturation by remember { mutableStateOf(initialHsv.saturation.toFloat()) }
    var brightness by remember { mutableStateOf(initialHsv.value.toFloat()) }

    val selectedColour = Colour.fromHsv(hue, saturation, brightness)
    val previewColor = selectedColour.asComposeColor()
    val themeColour = remember(selectedColour, currentTheme) {
        ThemeColourTransformer.createThemeColour(selectedColour, currentTheme)
    }

    // Keyed on the three floats, so it also runs once on first composition and reports the
    // starting colour, not just user edits.
    LaunchedEffect(hue, saturation, brightness) {
        onColorChanged(selectedColour)
    }

    var isEditingHex by remember { mutableStateOf(false) }
    var hexText by remember { mutableStateOf(selectedColour.hexRgb.removePrefix("#")) }
    var hexInputBounds by remember { mutableStateOf<Rect?>(null) }

    // Skipped while editing, so a colour change caused by typing never overwrites the text being
    // typed.
    LaunchedEffect(selectedColour) {
        if (!isEditingHex) {
            hexText = selectedColour.hexRgb.removePrefix("#")
        }
    }

    // Clearing the bounds on exit means a stale rectangle is never used for the next outside-tap
    // check.
    LaunchedEffect(isEditingHex) {
        if (!isEditingHex) {
            hexInputBounds = null
        }
    }

    // Applies a valid hex entry to the HSV state and leaves hex editing mode.
    fun commitHexInput() {
        // The field holds digits without the hash, so it is prefixed and uppercased before
        // matching. Invalid text leaves the HSV state unchanged, but editing still ends.
        val validatedHex = "#${hexText.uppercase()}"
        if (HexRgb.regex.matches(validatedHex)) {
            val updatedHsv = Colour.fromHex(validatedHex).hsv
            hue = updatedHsv.hue.toFloat()
            saturation = updatedHsv.saturation.toFloat()
            brightness = updatedHsv.value.toFloat()
        }
        isEditingHex = false
    }

    // Commits the hex field when a tap lands outside its bounds.
    fun commitHexInputFromOutsideTap(tapOffset: Offset) {
        val bounds = hexInputBounds
        // Null bounds, before the field has been positioned, count as a tap outside it.
        if (isEditingHex && (bounds == null || !bounds.contains(tapOffset))) {
            onHexInputFocusChanged(false)
            commitHexInput()
        }
    }

    // Consumes all pre-scroll so drags inside the picker don't scroll the parent.
    val pickerNestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = available
        }
    }
    Column(
        modifier =
            modifier
                .nestedScroll(pickerNestedScrollConnection)
                .pointerInput(isEditingHex, hexInputBounds) {
                    // The keys on pointerInput restart this detector whenever the editing flag or
                    // the bounds change, so the callback sees current values.
                    detectTapGestures { tapOffset ->
                        commitHexInputFromOutsideTap(tapOffset)
                    }
                },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Touching the panel while the hex field is open commits the field first, as a tap outside
        // would.
        SatValPanel(
            hue = hue,
            saturation = saturation,
            value = brightness,
            onSatValChanged = { newS, newV ->
                saturation = newS
                brightness = newV
            },
            onFocusDismissRequested = {
                onHexInputFocusChanged(false)
                commitHexInput()
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
        )

        // Same commit-on-touch rule as the panel.
        HueBar(
            hue = hue,
            onHueChanged = { newHue ->
                hue = newHue
            },
            onFocusDismissRequested = {
                onHexInputFocusChanged(false)
                commitHexInput()
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(24.dp)
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier =
                    Modifier
                        .size(32.dp)
                        .background(previewColor, CircleShape)
                        .border(2.dp, c.border, CircleShape)
            )

            if (isEditingHex) {
                EditableHexField(
                    hexText = hexText,
                    onHexTextChanged = { newText ->
                        hexText = newText
                        val validatedHex = "#${newText.uppercase()}"
                        if (HexRgb.regex.matches(validatedHex)) {
                            // Only a complete, valid hex updates the colour live; partial input
                            // such as "FF0" leaves the HSV state as it was.
                            val newColour = Colour.fromHex(validatedHex)
                            val updatedHsv = newColour.hsv
                            hue = updatedHsv.hue.toFloat()
                            saturation = updatedHsv.saturation.toFloat()
                            brightness = updatedHsv.value.toFloat()
                        }
                    },
                    onDoneEditing = {
                        commitHexInput()
                    },
                    onFocusChanged = onHexInputFocusChanged,
                    bodyFont = bodyFont,
                    c = c,
                    modifier =
                        Modifier
                            .weight(1f)
                            .onGloballyPositioned { coordinates ->
                                hexInputBounds = coordinates.boundsInWindow()
                            }
                )
            } else {
                // The text is reseeded from the current colour on tap, so editing starts from what
                // the preview shows.
                HexPreviewText(
                    hex = "#${hexText}",
                    bodyFont = bodyFont,
                    colour = c.muted,
                    onTap = {
                        isEditingHex = true
                        hexText = selectedColour.hexRgb.removePrefix("#")
                    }
                )
            }
        }

        // The theme colour is cached per selected colour and theme.
        ColourPreview(
            themeColour = themeColour,
            tagName = tagName.ifBlank { "Tag" },
            bodyFont = bodyFont
        )
    }
}
