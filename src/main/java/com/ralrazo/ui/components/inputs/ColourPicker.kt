/*
 * Lets the user pick a colour by hue, saturation and brightness, and shows the result as a tag in
 * a light and a dark preview. The picker holds hue (0 to 360) and saturation and brightness (0 to
 * 1) as its own Compose state. The panel, the hue bar and the hex field all write to that state,
 * and the rebuilt colour is passed to onColorChanged after each change. The hex text follows that
 * state except while it is being edited. An edit ends on Done, on loss of focus, on a press on the
 * panel or bar, or on a tap elsewhere in the picker. The MutableState helpers near the end repeat
 * similar steps as plain functions over explicit state holders, and they pad short hex input.
 */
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
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.handCursor
import java.util.Locale
import kotlin.ranges.coerceIn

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
    // c supplies the border colour of the swatch and the colours of the hex field. bodyFont is
    // passed down to every text in the picker.
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // initialHsv is recomputed when colour changes, but the three states below read it only on
    // their first composition, because their remember has no key. After that, the picker's own HSV
    // state drives the colour, not the colour argument.
    val initialHsv = remember(colour) { colour.hsv }
    var hue by remember { mutableStateOf(initialHsv.hue.toFloat()) }
    var saturation by remember { mutableStateOf(initialHsv.saturation.toFloat()) }
    var brightness by remember { mutableStateOf(initialHsv.value.toFloat()) }

    // Rebuilt from HSV on every recomposition, so it reflects the latest panel, bar or hex change.
    // It is the single value given to the swatch, the themed preview and the caller.
    val selectedColour = Colour.fromHsv(hue, saturation, brightness)
    val previewColor = selectedColour.asComposeColor()
    // The light and dark variants are recomputed only when the selected colour or the theme
    // changes.
    val themeColour = remember(selectedColour, currentTheme) {
        ThemeColourTransformer.createThemeColour(selectedColour, currentTheme)
    }

    // This also runs on first composition, so the caller gets the colour as rebuilt from HSV at
    // once. It runs again whenever any of the three components changes.
    LaunchedEffect(hue, saturation, brightness) {
        onColorChanged(selectedColour)
    }

    var isEditingHex by remember { mutableStateOf(false) }
    // Holds the six digits without the leading #. HexPreviewText adds the # back for display, and
    // the commit paths add it before matching HexRgb.regex.
    var hexText by remember { mutableStateOf(selectedColour.hexRgb.removePrefix("#")) }
    // Window bounds of the hex field, set only while the field is laid out during editing. While
    // this is null, a tap cannot be tested against the field, so any tap in the picker commits.
    var hexInputBounds by remember { mutableStateOf<Rect?>(null) }
    // The picker's own place in the window, so a tap (given in the picker's coordinates) can be
    // compared with the field's window bounds.
    var pickerWindowOffset by remember { mutableStateOf(Offset.Zero) }

    // Keeps the shown hex in step with the panel and bar. It leaves the text alone while the user
    // is typing, so partial input is not overwritten.
    LaunchedEffect(selectedColour) {
        if (!isEditingHex) {
            hexText = selectedColour.hexRgb.removePrefix("#")
        }
    }

    // Clearing the bounds when editing ends stops a later edit from testing taps against an old
    // field position.
    LaunchedEffect(isEditingHex) {
        if (!isEditingHex) {
            hexInputBounds = null
        }
    }

    // Applies a valid hex entry to the HSV state and leaves hex editing mode.
    fun commitHexInput() {
        // Returns early when no edit is pending, so touching the panel or the hue bar never resets
        // the HSV state from the rounded hex (which would lose the hue of a grey).
        if (!isEditingHex) return
        // hexText is already upper case from sanitizeHexInput. With the # added, a complete entry
        // such as ABCDEF becomes #ABCDEF.
        val validatedHex = "#${hexText.uppercase()}"
        // An incomplete entry such as 12F fails the match, so the HSV state keeps its last value
        // while editing still ends below. The !! relies on Colour.fromHex accepting every string
        // this regex accepts.
        if (HexRgb.regex.matches(validatedHex)) {
            val updatedHsv = Colour.fromHex(validatedHex)!!.hsv
            hue = updatedHsv.hue.toFloat()
            saturation = updatedHsv.saturation.toFloat()
            brightness = updatedHsv.value.toFloat()
        }
        // Leaving edit mode removes EditableHexField from the composition and shows HexPreviewText
        // again.
        isEditingHex = false
    }

    // Commits the hex field when a tap lands outside its bounds.
    fun commitHexInputFromOutsideTap(tapOffset: Offset) {
        val bounds = hexInputBounds
        // tapOffset is relative to the picker, so adding the picker's window position puts it in
        // the same space as the field's window bounds. For example, a tap at (20, 40) in a picker
        // placed at (100, 300) is tested as (120, 340).
        if (isEditingHex && (bounds == null || !bounds.contains(tapOffset + pickerWindowOffset))) {
            onHexInputFocusChanged(false)
            commitHexInput()
        }
    }

    // Consumes all pre-scroll so drags inside the picker don't scroll the parent.
    val pickerNestedScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * Returning the whole available offset reports it as consumed, so ancestors are left
             * nothing to scroll.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = available
        }
    }
    Column(
        modifier =
            modifier
                .nestedScroll(pickerNestedScrollConnection)
                .onGloballyPositioned { coordinates -> pickerWindowOffset = coordinates.positionInWindow() }
                .pointerInput(isEditingHex, hexInputBounds) {
                    // Restarted whenever editing starts or ends or the field moves, because those
                    // are the keys of pointerInput. The panel consumes its down event, so presses
                    // there end an edit through its own onInteractionStarted instead. A tap on the
                    // hue bar may reach both handlers, and the second call does nothing because
                    // commitHexInput returns once editing has ended.
                    detectTapGestures { tapOffset ->
                        commitHexInputFromOutsideTap(tapOffset)
                    }
                },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each control ends any hex edit before applying its own value. Otherwise a later commit
        // of the typed text would overwrite the value set by the press.
        SatValPanel(
            hue = hue,
            saturation = saturation,
            brightness = brightness,
            onSaturationAndBrightnessChanged = { newS, newV ->
                saturation = newS
                brightness = newV
            },
            onInteractionStarted = {
                onHexInputFocusChanged(false)
                commitHexInput()
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
        )

        // Only hue changes here; saturation and brightness keep their values. A grey with
        // saturation 0 therefore stays grey while the hue moves.
        HueBar(
            hue = hue,
            onHueChanged = { newHue ->
                hue = newHue
            },
            onInteractionStarted = {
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

            // The editable field exists only while isEditingHex is true, which is why its bounds
            // are reported only during editing.
            if (isEditingHex) {
                EditableHexField(
                    hexText = hexText,
                    onHexTextChanged = { newText ->
                        hexText = newText
                        val validatedHex = "#${newText.uppercase()}"
                        if (HexRgb.regex.matches(validatedHex)) {
                            // A complete six-digit value updates the colour live, before any
                            // commit. Shorter text leaves the HSV state alone until it is
                            // complete.
                            val newColour = Colour.fromHex(validatedHex)!!
                            val updatedHsv = newColour.hsv
                            hue = updatedHsv.hue.toFloat()
                            saturation = updatedHsv.saturation.toFloat()
                            brightness = updatedHsv.value.toFloat()
                        }
                    },
                    onCommit = {
                        commitHexInput()
                    },
                    onFocusChanged = onHexInputFocusChanged,
                    bodyFont = bodyFont,
                    colors = c,
                    modifier =
                        Modifier
                            .weight(1f)
                            .onGloballyPositioned { coordinates ->
                                hexInputBounds = coordinates.boundsInWindow()
                            }
                )
            } else {
                // Entering edit mode seeds the text from the current colour. The field therefore
                // starts from that colour even if an earlier edit ended with shorter text.
                HexPreviewText(
                    hexText = "#${hexText}",
                    bodyFont = bodyFont,
                    mutedTextColor = c.muted,
                    onStartEditing = {
                        isEditingHex = true
                        hexText = selectedColour.hexRgb.removePrefix("#")
                    }
                )
            }
        }

        // A blank tag name falls back to Tag, so the preview pills never show an empty label.
        ColourPreview(
            themeColour = themeColour,
            tagName = tagName.ifBlank { "Tag" },
            bodyFont = bodyFont
        )
    }
}

/**
 * A text field for the hex digits that asks for focus as soon as it appears. It calls onCommit
 * when Done is pressed, or when focus is lost after it was gained. Typed input passes through
 * sanitizeHexInput first, so onHexTextChanged only receives upper-case hex digits, at most six.
 * onFocusChanged is only ever called with false here.
 */
@Composable
private fun EditableHexField(
    hexText: String,
    onHexTextChanged: (String) -> Unit,
    onCommit: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    bodyFont: FontFamily,
    colors: CalendarColors,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // onFocusChanged reports the initial unfocused state when first attached, before requestFocus
    // takes effect. Without this flag, that first report would commit the edit at once.
    var hasBeenFocused by remember { mutableStateOf(false) }

    // Focus the field as soon as it enters the composition
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    TextField(
        value = hexText,
        onValueChange = { raw ->
            onHexTextChanged(sanitizeHexInput(raw))
        },
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    hasBeenFocused = true
                } else if (hasBeenFocused) {
                    // The commit comes before the focus report. In the picker, the commit ends
                    // editing and so removes this field.
                    onCommit()
                    onFocusChanged(false)
                }
            },
        singleLine = true,
        textStyle = TextStyle(
            fontFamily = bodyFont,
            fontSize = 13.sp,
        ),
        prefix = {
            Text(
                text = "#",
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                onCommit()
                onFocusChanged(false)
            },
        ),
        shape = RoundedCornerShape(6.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            cursorColor = colors.accent,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.border,
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
        ),
    )
}

/**
 * Keeps only hex digits, upper-cased without regard to locale, and cuts the result to six. For
 * example, #ab-cdef12 becomes ABCDEF12 after filtering and ABCDEF after take(6).
 */
private fun sanitizeHexInput(input: String): String {
    return input
        .uppercase(Locale.ROOT)
        .filter { it in '0'..'9' || it in 'A'..'F' }
        .take(6)
}

/**
 * Read-only hex text. Only a double tap starts editing; a single tap does nothing here.
 */
@Composable
private fun HexPreviewText(
    hexText: String,
    bodyFont: FontFamily,
    mutedTextColor: Color,
    onStartEditing: () -> Unit,
) {
    Text(
        text = hexText,
        // Keyed on the callback, so a double tap after the colour has changed seeds the field
        // from the current colour rather than the one first shown.
        modifier = Modifier.pointerInput(onStartEditing) {
            detectTapGestures(onDoubleTap = {
                onStartEditing()
            })
        },
        color = mutedTextColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = bodyFont,
    )
}

/**
 * Panel of saturation (horizontal) against brightness (vertical) for the current hue, with a thumb
 * at the current pair. Pointer positions are divided by the measured pixel size, so values depend
 * on onSizeChanged having run.
 */
@Composable
private fun SatValPanel(
    hue: Float,
    saturation: Float,
    brightness: Float,
    onSaturationAndBrightnessChanged: (saturation: Float, brightness: Float) -> Unit,
    onInteractionStarted: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Zero until the first measure, which keeps the thumb hidden.
    var panelWidthPx by remember { mutableStateOf(0f) }
    var panelHeightPx by remember { mutableStateOf(0f) }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .handCursor()
            .onSizeChanged { size ->
                panelWidthPx = size.width.toFloat()
                panelHeightPx = size.height.toFloat()
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a press start a drag here even if another
                    // handler has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Consuming the down event keeps ancestor tap detectors, such as the picker's,
                    // from treating it as their own tap.
                    down.consume()
                    onInteractionStarted()
                    // Saturation grows from left to right and brightness falls from top to bottom.
                    // On a 300 by 150 px panel, a press at (75, 30) gives saturation 0.25 and
                    // brightness 1 - 30/150 = 0.8. Positions past the edges are clamped into 0..1.
                    onSaturationAndBrightnessChanged(
                        (down.position.x / panelWidthPx).coerceIn(0f, 1f),
                        (1f - (down.position.y / panelHeightPx)).coerceIn(0f, 1f)
                    )

                    // Follows the first pointer until it is lifted or an event has no changes.
                    // Each move is consumed so that scrolling parents do not act on it as well.
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        val change = event.changes.firstOrNull() ?: break
                        if (!change.pressed) break

                        change.consume()
                        onSaturationAndBrightnessChanged(
                            (change.position.x / panelWidthPx).coerceIn(0f, 1f),
                            (1f - (change.position.y / panelHeightPx)).coerceIn(0f, 1f)
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The canvas has a fixed height of 150 dp, the same height the picker gives this panel.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
            onDraw = {
                // Saturation runs left to right, brightness top to bottom
                drawRect(Brush.horizontalGradient(listOf(Color.White, hsvToColor(hue, 1f, 1f))))
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            }
        )

        // The thumb is drawn only after the first measure, so it never appears at a position
        // worked out from a zero size.
        if (panelWidthPx > 0f && panelHeightPx > 0f) {
            // Thumb centre in dp, clamped 8 dp from each edge so the 16 dp thumb stays inside the
            // clipped panel. At density 2, a 300 px panel is 150 dp wide. Saturation 1 gives 150
            // dp, clamped to 142 dp, and the offset below draws the thumb from 134 dp to 150 dp.
            val thumbX = with(density) {
                (saturation * panelWidthPx).toDp().coerceIn(8.dp, panelWidthPx.toDp() - 8.dp)
            }
            val thumbY = with(density) {
                ((1f - brightness) * panelHeightPx).toDp().coerceIn(8.dp, panelHeightPx.toDp() - 8.dp)
            }

            Box(
                modifier = Modifier
                    .offset(x = thumbX - 8.dp, y = thumbY - 8.dp)
                    .size(16.dp)
                    .background(
                        color = hsvToColor(hue, saturation, brightness),
                        shape = CircleShape
                    )
                    .border(2.dp, Color.White, CircleShape)
            )
        }
    }
}

/**
 * Horizontal bar that maps pointer x to a hue from 0 to 360. Its thumb is filled with the pure
 * colour of the current hue.
 */
@Composable
private fun HueBar(
    hue: Float,
    onHueChanged: (Float) -> Unit,
    onInteractionStarted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Full-saturation, full-value sweep of every hue - the classic rainbow strip.
    val hueGradientColors =
        remember { List(7) { hsvToColor(hue = it * 60f, saturation = 1f, value = 1f) } }
    // Measured width in px. While it is zero, presses change no hue and no thumb is drawn.
    var barWidthPx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .handCursor()
            .onSizeChanged { barWidthPx = it.width.toFloat() }
            .background(Brush.horizontalGradient(hueGradientColors))
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Any hex edit is ended on every press, even while the width is still unknown
                    // and the hue stays put.
                    val down = awaitFirstDown()
                    onInteractionStarted()
                    // Map the horizontal pointer position onto the 0..360 hue range.
                    if (barWidthPx > 0f) {
                        // A press a quarter of the way across gives 0.25 * 360 = 90. Positions
                        // beyond either end clamp to 0 or 360.
                        onHueChanged((down.position.x / barWidthPx * 360f).coerceIn(0f, 360f))
                    }
                    // drag follows this pointer until it is lifted or cancelled. Each move is
                    // consumed, so parents do not scroll during the gesture.
                    drag(down.id) { change ->
                        if (barWidthPx > 0f) {
                            onHueChanged((change.position.x / barWidthPx * 360f).coerceIn(0f, 360f))
                        }
                        change.consume()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (barWidthPx > 0f) {
            // The thumb centre is clamped 12 dp in from each end, then shifted left by 12 dp, so
            // the 24 dp circle stays within the bar. Hues of 0 and 360 put it flush against an
            // edge.
            val thumbX = with(density) { (hue / 360f * barWidthPx).toDp() }
                .coerceIn(12.dp, with(density) { barWidthPx.toDp() } - 12.dp)
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = thumbX - 12.dp)
                    .size(24.dp)
                    .background(hsvToColor(hue = hue, saturation = 1f, value = 1f), CircleShape)
                    .border(2.dp, Color.White, CircleShape),
            )
        }
    }
}

/** Converts HSV to a Compose [Color], routing the conversion through the app's own [Colour]. */
private fun hsvToColor(hue: Float, saturation: Float, value: Float): Color =
    Colour.fromHsv(hue, saturation, value).asComposeColor()

// Shows how the chosen colour looks as a tag, with a light and a dark preview card side by side.
@Composable
private fun ColourPreview(
    themeColour: ThemeColourTransformer.ThemeColour,
    tagName: String,
    bodyFont: FontFamily,
) {
    // Both cards use the fixed light and dark sand palettes, not the active theme. Each card
    // therefore shows its own mode whichever theme is in use.
    val lightBg = lightSandColors.surface
    val darkBg = darkSandColors.surface
    val lightBorder = lightSandColors.border
    val darkBorder = darkSandColors.border
    val lightMuted = lightSandColors.muted
    val darkMuted = darkSandColors.muted
    // The PREVIEW heading always takes the light palette's muted colour.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "PREVIEW",
            color = lightMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PreviewCard(
                background = lightBg,
                borderColor = lightBorder,
                labelColor = lightMuted,
                label = "Light",
                pillColour = themeColour.lightModeColour.asComposeColor(),
                tagName = tagName,
                bodyFont = bodyFont,
                modifier = Modifier.weight(1f),
            )
            PreviewCard(
                background = darkBg,
                borderColor = darkBorder,
                labelColor = darkMuted,
                label = "Dark",
                pillColour = themeColour.darkModeColour.asComposeColor(),
                tagName = tagName,
                bodyFont = bodyFont,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Card with an upper-cased mode label, a tag pill and a week strip in the pill colour, all drawn
 * on the given background and border colours.
 */
@Composable
private fun PreviewCard(
    background: Color,
    borderColor: Color,
    labelColor: Color,
    label: String,
    pillColour: Color,
    tagName: String,
    bodyFont: FontFamily,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(background, RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = labelColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.12.sp,
        )
        // Event pill — luminance-aware text
        EventPill(
            colour = pillColour,
            label = tagName,
            bodyFont = bodyFont,
        )
        // Mini calendar strip drawn with the pill colour
        MiniCalendarStrip(
            pillColour = pillColour,
            labelColor = labelColor,
            bodyFont = bodyFont,
        )
    }
}

@Composable
private fun EventPill(colour: Color, label: String, bodyFont: FontFamily) {
    // Weighted sum of the colour's stored channel values. Pure yellow (1, 1, 0) gives 0.9278, and
    // pure blue (0, 0, 1) gives 0.0722.
    val lum = colour.red * 0.2126f + colour.green * 0.7152f + colour.blue * 0.0722f
    // Above 0.4 the label is black at 75 percent alpha; otherwise it is white. So yellow gets dark
    // text and blue gets white.
    val onColor = if (lum > 0.4f) Color(0xFF000000).copy(alpha = 0.75f) else Color.White
    Box(
        modifier = Modifier
            .background(colour, RoundedCornerShape(4.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            text = label,
            color = onColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
    }
}

/**
 * Seven day columns of equal width, each with its number above a thin bar. The bar is filled with
 * the pill colour only for days in filledDays, and is transparent otherwise.
 */
@Composable
private fun MiniCalendarStrip(
    pillColour: Color,
    labelColor: Color,
    bodyFont: FontFamily,
) {
    // Sample week with a few days filled in to preview the pill colour.
    val days = listOf(12, 13, 14, 15, 16, 17, 18)
    val filledDays = setOf(13, 14, 15)

    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        days.forEach { day ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = day.toString(),
                    color = labelColor,
                    fontSize = 7.sp,
                    fontFamily = bodyFont,
                    lineHeight = 8.sp,
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(
                            color = if (day in filledDays) pillColour else Color.Transparent,
                            shape = RoundedCornerShape(2.dp),
                        ),
                )
            }
        }
    }
}

/**
 * From here on, the helpers take state as explicit MutableState holders instead of delegated
 * locals. These three each set one HSV component, without clamping.
 */
private fun writeHue(hue: MutableState<Float>, f: Float) { hue.value = f }
private fun writeSaturation(saturation: MutableState<Float>, f: Float) { saturation.value = f }
private fun writeBrightness(brightness: MutableState<Float>, f: Float) { brightness.value = f }

/** A complete `#RRGGBB` colour as the hex field gives it, upper case. */
private object HexRgb {
    /**
     * matches needs the whole string to fit. Lower-case digits, a missing # or more than six
     * digits all fail, so callers upper-case the text first.
     */
    val regex = Regex("#[0-9A-F]{6}")
}

/**
 * Plain read and write access to the edit flag, the hex text and the field bounds.
 */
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
    // Short input is padded on the right: AB becomes AB0000, and an empty string becomes 000000,
    // which is black.
    val previewHex = rawHex.padEnd(6, '0')
    // When Colour.fromHex gives null for the padded text, all three components keep their values.
    val colour = Colour.fromHex(previewHex) ?: return
    val parsedHsv = colour.hsv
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
    // Does nothing unless an edit is pending, so a second commit in a row changes nothing.
    if (!readIsEditingHex(isEditingHex)) return
    val currentText = readHexText(hexText)
    // Whitespace-only text, which padEnd alone would keep, becomes 000000; otherwise 12F is stored
    // as 12F000. The padded text is written back, so the shown value matches the applied colour.
    val committedHex = if (currentText.isBlank()) "000000" else currentText.padEnd(6, '0')
    writeHexText(hexText, committedHex)
    // The colour is applied before the flag is cleared, so the edit ends with HSV already matching
    // the committed text.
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
    // Returns while no edit is pending.
    if (!readIsEditingHex(isEditingHex)) return
    // Also returns while the field has not yet reported its bounds, so no tap commits then.
    val rect = readHexInputBounds(hexInputBounds) ?: return
    val bounds = rect
    // tapOffset is compared with the stored bounds as given, so the caller must pass both in the
    // same coordinate space.
    if (bounds.contains(tapOffset)) return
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
    // Gaining focus sets the flag and reports true. Losing focus reports false and then commits,
    // but only after a real focus, so the initial unfocused report does nothing.
    if (focusState.isFocused) {
        writeHasBeenFocused(hasBeenFocused, true)
        onFocusChanged(true)
    } else if (readHasBeenFocused(hasBeenFocused)) {
        onFocusChanged(false)
        onCommit()
    }
}

/**
 * Done handler that ignores its action scope. It reports the loss of focus first, then commits.
 */
private fun onKeyboardDone(
    onFocusChanged: (Boolean) -> Unit,
    onCommit: () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    onFocusChanged(false)
    onCommit()
}

/**
 * Passes raw typed text through sanitizeHexInput, so the listener only receives up to six
 * upper-case hex digits.
 */
private fun onHexTextEdited(onHexTextChanged: (String) -> Unit, text: String) {
    onHexTextChanged(sanitizeHexInput(text))
}

private fun readHasBeenFocused(hasBeenFocused: MutableState<Boolean>): Boolean = hasBeenFocused.value

private fun writeHasBeenFocused(hasBeenFocused: MutableState<Boolean>, z: Boolean) { hasBeenFocused.value = z }

/**
 * Size helpers for the panel and the bar. onPanelSizeChanged stores width and height in px
 * together.
 */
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
    // Three layers: a solid pure hue, white fading to transparent from left to right, and black
    // fading in from top to bottom. The result is white at the top-left corner and black along the
    // bottom row.
    drawScope.drawRect(color = hsvToColor(hue, 1f, 1f))
    drawScope.drawRect(brush = Brush.horizontalGradient(colors = listOf(Color.White, Color.Transparent)))
    drawScope.drawRect(brush = Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black)))
}

internal fun updateSaturationAndBrightnessFromPointer(
    onSaturationAndBrightnessChanged: (Float, Float) -> Unit,
    panelWidthPx: MutableState<Float>,
    panelHeightPx: MutableState<Float>,
    x: Float,
    y: Float,
) {
    // Uses the same mapping as the panel's gesture, but skips the callback while either dimension
    // is zero or negative.
    if (readPanelWidthPx(panelWidthPx) <= 0f || readPanelHeightPx(panelHeightPx) <= 0f) return
    // On a 300 by 150 px panel, a pointer at (150, 150) gives saturation 0.5 and brightness 0.
    val nextSaturation = (x / readPanelWidthPx(panelWidthPx)).coerceIn(0f, 1f)
    val nextBrightness = (1f - (y / readPanelHeightPx(panelHeightPx))).coerceIn(0f, 1f)
    onSaturationAndBrightnessChanged(nextSaturation, nextBrightness)
}

/**
 * Stores only the width, because the hue depends on x alone.
 */
private fun onBarSizeChanged(barWidthPx: MutableState<Float>, size: IntSize) {
    writeBarWidthPx(barWidthPx, size.width.toFloat())
}

private fun readBarWidthPx(barWidthPx: MutableState<Float>): Float = barWidthPx.value

private fun writeBarWidthPx(barWidthPx: MutableState<Float>, f: Float) { barWidthPx.value = f }

internal fun updateHueFromPointer(
    onHueChanged: (Float) -> Unit,
    barWidthPx: MutableState<Float>,
    x: Float,
) {
    // Skips the callback while the width is unknown. Otherwise, on a 400 px bar, x = 100 maps to
    // hue 90 and x = 500 clamps to 360.
    if (readBarWidthPx(barWidthPx) <= 0f) return
    onHueChanged((x / readBarWidthPx(barWidthPx) * 360f).coerceIn(0f, 360f))
}
