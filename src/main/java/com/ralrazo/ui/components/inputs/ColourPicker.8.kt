package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import com.ralrazo.ui.colours.Colour
import kotlin.ranges.coerceIn

private fun writeBrightness(brightness: MutableState<Float>, f: Float) { brightness.value = f }

private fun readIsEditingHex(isEditingHex: MutableState<Boolean>): Boolean = isEditingHex.value

private fun writeIsEditingHex(isEditingHex: MutableState<Boolean>, z: Boolean) { isEditingHex.value = z }

private fun readHexText(hexText: MutableState<String>): String = hexText.value

private fun writeHexText(hexText: MutableState<String>, s: String) { hexText.value = s }

private fun readHexInputBounds(hexInputBounds: MutableState<Rect?>): Rect? = hexInputBounds.value

private fun writeHexInputBounds(hexInputBounds: MutableState<Rect?>, rect: Rect?) { hexInputBounds.value = rect }

// Partial hex input is padded with zeros so the HSV state follows the text while typing.
private fun updateHsvFromHexInput(
    hue: MutableState<Float>,
    saturation: MutableState<Float>,
    brightness: MutableState<Float>,
    rawHex: String,
) {
    // padEnd only lengthens the text and never truncates it. If the colour does not parse, the HSV
    // state is left unchanged.
    val previewHex = rawHex.padEnd(6, '0')
    val colour = Colour.fromHex(previewHex) ?: return
    val parsedColour = colour
    val parsedHsv = parsedColour.hsv
    writeHue(hue, parsedHsv.hue.toFloat())
    writeSaturation(saturation, parsedHsv.saturation.toFloat())
    writeBrightness(brightness, parsedHsv.value.toFloat())
}

// Finishes a hex edit: blank input becomes black, short input is zero-padded.
private fun commitHexInput(
    isEditingHex: MutableState<Boolean>,
    hexText: MutableState<String>,
    hue: MutableState<Float>,
    saturation: MutableState<Float>,
    brightness: MutableState<Float>,
) {
    // Returns early when no edit is pending, so a second commit from an outside tap and a later
    // focus loss does nothing.
    if (!readIsEditingHex(isEditingHex)) return
    val currentText = readHexText(hexText)
    // A blank field commits as black, and "F0" commits as "F00000".
    val committedHex = if (currentText.isBlank()) "000000" else currentText.padEnd(6, '0')
    writeHexText(hexText, committedHex)
    updateHsvFromHexInput(hue, saturation, brightness, committedHex)
    writeIsEditingHex(isEditingHex, false)
}

// Commits a pending hex edit when a tap lands outside the hex field's bounds.
private fun commitHexInputFromOutsideTap(
    onHexInputFocusChanged: (Boolean) -> Unit,
    isEditingHex: MutableState<Boolean>,
    hexInputBounds: MutableState<Rect?>,
    hexText: MutableState<String>,
    hue: MutableState<Float>,
    saturation: MutableState<Float>,
    brightness: MutableState<Float>,
    tapOffset: Offset,
) {
    if (!readIsEditingHex(isEditingHex)) return
    // Until the field's bounds have been recorded, taps cannot be tested against them and are
    // ignored.
    val rect = readHexInputBounds(hexInputBounds) ?: return
    val bounds = rect
    if (bounds.contains(tapOffset)) return
    // Focus is reported as lost before the edited value is committed.
    onHexInputFocusChanged(false)
    commitHexInput(
        isEditingHex = isEditingHex,
        hexText = hexText,
        hue = hue,
        saturation = saturation,
        brightness = brightness
    )
}

// Losing focus only commits once the field has actually been focused.
private fun onEditableFocusChanged(
    onFocusChanged: (Boolean) -> Unit,
    onCommit: () -> Unit,
    hasBeenFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Unfocused events that arrive before the first focus, such as the initial one, must not
    // commit.
    if (focusState.isFocused) {
        writeHasBeenFocused(hasBeenFocused, true)
        onFocusChanged(true)
    } else if (readHasBeenFocused(hasBeenFocused)) {
        onFocusChanged(false)
        onCommit()
    }
}

private fun onKeyboardDone(
    onFocusChanged: (Boolean) -> Unit,
    onCommit: () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    onFocusChanged(false)
    onCommit()
}

private fun onHexTextEdited(onHexTextChanged: (String) -> Unit, text: String) {
    onHexTextChanged(sanitizeHexInput(text))
}

private fun readHasBeenFocused(hasBeenFocused: MutableState<Boolean>): Boolean = hasBeenFocused.value

private fun writeHasBeenFocused(hasBeenFocused: MutableState<Boolean>, z: Boolean) { hasBeenFocused.value = z }

private fun readPanelWidthPx(panelWidthPx: MutableState<Float>): Float = panelWidthPx.value

private fun writePanelWidthPx(panelWidthPx: MutableState<Float>, f: Float) { panelWidthPx.value = f }

private fun readPanelHeightPx(panelHeightPx: MutableState<Float>): Float = panelHeightPx.value

private fun writePanelHeightPx(panelHeightPx: MutableState<Float>, f: Float) { panelHeightPx.value = f }

private fun onPanelSizeChanged(
    panelWidthPx: MutableState<Float>,
    panelHeightPx: MutableState<Float>,
    size: IntSize,
) {
    writePanelWidthPx(panelWidthPx, size.width.toFloat())
    writePanelHeightPx(panelHeightPx, size.height.toFloat())
}

// Pure hue, faded to white horizontally and to black vertically.
private fun drawSatValGradients(hue: Float, drawScope: DrawScope) {
    drawScope.drawRect(color = hsvToColor(hue, 1f, 1f))
    drawScope.drawRect(brush = Brush.horizontalGradient(colors = listOf(Color.White, Color.Transparent)))
    // This is drawn last so the bottom edge is black at every saturation.
    drawScope.drawRect(brush = Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black)))
}

private fun updateSaturationAndBrightnessFromPointer(
    onSaturationAndBrightnessChanged: (Float, Float) -> Unit,
    panelWidthPx: MutableState<Float>,
    panelHeightPx: MutableState<Float>,
    x: Float,
    y: Float,
) {
    // Before layout the size is zero, and dividing by it would produce NaN or infinity.
    if (readPanelWidthPx(panelWidthPx) <= 0f || readPanelHeightPx(panelHeightPx) <= 0f) return
    val nextSaturation = (x / readPanelWidthPx(panelWidthPx)).coerceIn(0f, 1f)
    // Screen y grows downward, so the top edge is full brightness: with a height of 200, y = 50
    // gives 0.75.
    val nextBrightness = (1f - (y / readPanelHeightPx(panelHeightPx))).coerceIn(0f, 1f)
    onSaturationAndBrightnessChanged(nextSaturation, nextBrightness)
}

private fun onBarSizeChanged(barWidthPx: MutableState<Float>, size: IntSize) {
    writeBarWidthPx(barWidthPx, size.width.toFloat())
}

private fun readBarWidthPx(barWidthPx: MutableState<Float>): Float = barWidthPx.value

private fun writeBarWidthPx(barWidthPx: MutableState<Float>, f: Float) { barWidthPx.value = f }

private fun updateHueFromPointer(
    onHueChanged: (Float) -> Unit,
    barWidthPx: MutableState<Float>,
    x: Float,
) {
    if (readBarWidthPx(barWidthPx) <= 0f) return
    // A width of 300 and x = 150 give a hue of 180. Drags past either end clamp to 0 or 360.
    onHueChanged((x / readBarWidthPx(barWidthPx) * 360f).coerceIn(0f, 360f))
}
