package com.ralrazo.ui.new_event

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.dates.preferredDateOrder
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.date_range.ChooseDatesCard
import com.ralrazo.ui.components.date_range.DatePart
import com.ralrazo.ui.components.date_range.localeDateParts
import com.ralrazo.ui.components.date_range.PartEntry
import com.ralrazo.ui.components.date_range.RangeEnd
import com.ralrazo.ui.components.date_range.RangeSelection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.LocalDate

// Space between the date pair and the picker card anchored under it.
internal val CardGap = 8.dp

// How far the picker card reaches past the pair on each side.
private val CardOutset = 4.dp

// How long the keyboard is given to finish resizing before the typing scroll.
private const val KeyboardSettle = 180L

/**
 * Null while that end of the range is not set.
 */
internal fun RangeSelection.dateFor(which: RangeEnd): LocalDate? =
    if (which == RangeEnd.Start) start else end

@Composable
fun rememberSpanPickerState(): SpanPickerState = remember { SpanPickerState() }

/** Closes the open span picker when a tap lands outside the start/end date pair.
 *  The tap is only observed (Initial pass), never consumed, so it still reaches
 *  whatever is underneath. Apply once, to the whole sheet's content. */
fun Modifier.closesSpanPickerOnOutsideTap(picker: SpanPickerState): Modifier = composed {
    // Updated on every layout, so the pointer handler always reads the latest position.
    var placed by remember { mutableStateOf<LayoutCoordinates?>(null) }
    this
        .onGloballyPositioned { placed = it }
        .pointerInput(picker) {
            awaitEachGesture {
                // Listening on the Initial pass without requiring an unconsumed down lets this see
                // taps that children below will consume.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // The down position is local to this modifier, so the window position of its own
                // layout is added to compare it with the pair's window bounds; if the layout is
                // not placed or attached yet, the tap is ignored.
                val origin = placed?.takeIf { it.isAttached }?.positionInWindow()
                    ?: return@awaitEachGesture
                // A null pairBounds counts as outside, so an open picker closes even before the
                // pair has been placed.
                if (picker.isOpen && picker.pairBounds?.contains(origin + down.position) != true) {
                    picker.close()
                }
            }
        }
}

@Composable
fun SpanDateEditor(
    startDate: LocalDate,
    endDate: LocalDate,
    accent: Color,
    today: LocalDate,
    picker: SpanPickerState,
    onConfirm: (LocalDate, LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val target = picker.selection
    val typing = picker.typing
    val parts = remember { localeDateParts() }
    // While the picker is open the boxes show its selection, whose ends may be null, not the
    // committed dates.
    val shownStart = if (target != null) target.start else startDate
    val shownEnd = if (target != null) target.end else endDate

    val density = LocalDensity.current
    // The pair's size and the picker card's height, for the typing scroll below.
    var pairWidthPx by remember { mutableIntStateOf(0) }
    // Both heights stay 0 until measured, so an early scroll covers only what has been measured so
    // far.
    var pairHeightPx by remember { mutableIntStateOf(0) }
    var cardHeightPx by remember { mutableIntStateOf(0) }
    // Brings the pair, and the card under it, into view while a segment is typed.
    val sheetVisibility = remember { BringIntoViewRequester() }
    // Close the picker when the editor leaves composition.
    DisposableEffect(picker) { onDispose { picker.close() } }

    val open = picker.isOpen
    // Back first ends typing, and only a second back closes the picker.
    PlatformBackHandler(open) {
        if (picker.typing != null) picker.stopTyping() else picker.close()
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(sheetVisibility)
                .onSizeChanged {
                    pairWidthPx = it.width
                    pairHeightPx = it.height
                }
                .onGloballyPositioned { picker.pairBounds = it.boundsInWindow() },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SpanDateBox(
                    label = "START DATE",
                    date = shownStart,
                    aimed = target?.target == RangeEnd.Start,
                    typing = if (picker.typing == RangeEnd.Start) picker.entry else null,
                    parts = parts,
                    accent = accent,
                    onTap = { part -> onBoxTap(picker, startDate, endDate, RangeEnd.Start, part) },
                    modifier = Modifier.weight(1f).helpTopic("form.span"),
                )
                SpanDateBox(
                    label = "END DATE",
                    date = shownEnd,
                    aimed = target?.target == RangeEnd.End,
                    typing = if (picker.typing == RangeEnd.End) picker.entry else null,
                    parts = parts,
                    accent = accent,
                    onTap = { part -> onBoxTap(picker, startDate, endDate, RangeEnd.End, part) },
                    modifier = Modifier.weight(1f).helpTopic("form.span"),
                )
            }
            // Invisible and focused the whole time a segment is being edited: it
            // borrows the keyboard and its Done button.
            if (typing != null) {
                KeyCatcher(
                    typingKey = typing,
                    onDigit = { picker.type(it, today, parts) },
                    onBackspace = { picker.backspace(parts) },
                    onDone = picker::stopTyping,
                )
            }

            if (target != null) {
                // The card is placed under the pair, widened by its outset on each side.
                val gapPx = with(density) { CardGap.roundToPx() }
                val cardOutsetPx = with(density) { CardOutset.roundToPx() }
                // Rebuilt only when the pixel values change, for example on a density change.
                val cardPlacement = remember(gapPx, cardOutsetPx) {
                    UnderThePair(gapPx, cardOutsetPx)
                }
                // Back presses go to the back handler and outside taps to
                // closesSpanPickerOnOutsideTap, so the popup's own dismissals are turned off.
                Popup(
                    popupPositionProvider = cardPlacement,
                    onDismissRequest = picker::close,
                    // Not focusable: the keyboard is borrowed by the catcher above.
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false,
                    ),
                ) {
                    HelpLayer(screenTopic = "screen.dates-sheet") {
                        ChooseDatesCard(
                            selection = target,
                            viewMonth = picker.viewMonth,
                            today = today,
                            accent = accent,
                            onViewMonth = { picker.viewMonth = it },
                            onPick = picker::pick,
                            onToday = { picker.pick(today) },
                            onCancel = picker::close,
                            onAim = picker::aim,
                            onClear = picker::clear,
                            onContinue = {
                                val start = target.start
                                val end = target.end
                                if (start != null && end != null) {
                                    // start and end were read into locals before this, so the
                                    // callback gets the confirmed pair whatever close does to the
                                    // selection.
                                    picker.close()
                                    onConfirm(start, end)
                                }
                            },
                            modifier = Modifier
                                .width(with(density) { pairWidthPx.toDp() } + CardOutset * 2)
                                .onSizeChanged { cardHeightPx = it.height },
                        )
                    }
                }
            }
        }

        // The length row never gets null: a missing end falls back to the start, and a missing
        // start to the committed start date.
        SpanLengthRow(shownStart ?: startDate, shownEnd ?: shownStart ?: startDate)
    }

    // The keyboard's current height, read live by the typing scroll below.
    val keyboard by rememberUpdatedState(WindowInsets.ime.getBottom(density))

    // While a segment is being typed, each time the keyboard is up and has
    // settled, scroll the pair and the card under it into view.
    LaunchedEffect(typing) {
        // When typing ends the effect restarts with null and stops here, which cancels the
        // collection of the previous run.
        if (picker.typing == null) return@LaunchedEffect
        // A hidden keyboard reports 0 and is skipped; collectLatest restarts the wait on each new
        // height, so while the keyboard animates only the last height scrolls, KeyboardSettle ms
        // after it stops changing.
        snapshotFlow { keyboard }.filter { it > 0 }.collectLatest {
            delay(KeyboardSettle)
            val gapPx = with(density) { CardGap.toPx() }
            // The rectangle is in the pair's own coordinates and runs from its top, through the
            // gap, to the card's bottom; with a 120 px pair, an 8 dp gap at density 2 (16 px) and
            // a 400 px card it is 536 px tall.
            sheetVisibility.bringIntoView(
                Rect(0f, 0f, pairWidthPx.toFloat(), pairHeightPx + gapPx + cardHeightPx),
            )
        }
    }
}

// The primed field value: one zero-width space, so a backspace has something to remove.
private val Primed = TextFieldValue("\u200B", TextRange(1))

/**
 * An invisible text field that exists only to be focused: it is where the keyboard
 * comes from, and from where digits, backspace and Done are delivered.
 */
@Composable
private fun KeyCatcher(
    typingKey: RangeEnd?,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
    onDone: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var value by remember { mutableStateOf(Primed) }
    // Tracked so that only losing focus after having had it counts as Done.
    var everFocused by remember { mutableStateOf(false) }

    BasicTextField(
        value = value,
        onValueChange = { incoming ->
            // Primed, any edit that shrank the text was a backspace; otherwise
            // every digit it holds, typed or pasted, is passed on.
            if (incoming.text.length < Primed.text.length) {
                onBackspace()
            } else {
                // The zero-width space is not a digit, so only typed or pasted digits pass, in
                // order; pasting "a1b2" delivers '1' then '2'.
                incoming.text.filter(Char::isDigit).forEach(onDigit)
            }
            // Re-prime the field for the next key.
            value = Primed
        },
        modifier = Modifier
            .size(1.dp)
            .alpha(0f)
            .focusRequester(focus)
            .onFocusChanged {
                // Focus callbacks can report unfocused before the first requestFocus lands;
                // without this flag that first report would end typing at once.
                if (it.isFocused) everFocused = true
                else if (everFocused) onDone()
            },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
    )

    // Keyed on which box is being edited: take focus and show the keyboard for each.
    LaunchedEffect(typingKey) {
        // Keyed on the box, so switching from start to end focuses again and shows the keyboard
        // again.
        focus.requestFocus()
        keyboard?.show()
    }
}

@Composable
private fun SpanDateBox(
    label: String,
    date: LocalDate?,
    aimed: Boolean,
    typing: PartEntry?,
    parts: List<DatePart>,
    accent: Color,
    onTap: (DatePart?) -> Unit,
    modifier: Modifier,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val r = RoundedCornerShape(12.dp)
    // Falls back to "/" when the preferred order has no delimiter; read once for the life of the
    // box.
    val delimiter = remember { preferredDateOrder.delimiter ?: "/" }
    Column(
        // The aimed box gets a thicker accent border; its padding shrinks by the
        // same amount so the box keeps its size.
        modifier
            .background(c.surface, r)
            .border(
                if (aimed) 2.dp else 1.dp,
                if (aimed) accent else c.border,
                r,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = "Choose $label",
                onClick = { onTap(null) },
            )
            .padding(
                horizontal = if (aimed) 12.dp else 13.dp,
                vertical = if (aimed) 9.dp else 10.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            label,
            color = if (aimed) accent else c.muted,
            fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.90.sp, lineHeight = 13.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            parts.forEachIndexed { i, part ->
                val value = date?.let { partValue(it, part) } ?: placeholder(part)
                // Only the part being typed in this box shows its entry; the other parts show
                // their values.
                val shown = if (typing?.part == part) typing else null
                DatePartText(part, value, shown, accent, c) { onTap(part) }
                if (i < parts.lastIndex) {
                    Text(
                        delimiter,
                        color = c.faint,
                        fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        fontFamily = bodyFont, lineHeight = 23.sp,
                    )
                }
            }
        }
        // The long-form date under the compact value, or a note that none is set.
        if (date != null) ScalingLongDate(date, c)
        else Text(
            "Not Set",
            color = c.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
        )
    }
}

@Composable
private fun DatePartText(
    part: DatePart,
    value: String,
    entry: PartEntry?,
    accent: Color,
    colors: CalendarColors,
    onTap: () -> Unit,
) {
    val bodyFont = LocalBodyFontFamily.current
    val tap = remember { MutableInteractionSource() }
    val r = RoundedCornerShape(6.dp)
    Row(
        Modifier
            // The segment being typed is tinted in the accent, even before any
            // digit has been typed.
            .selectedTint(entry != null, accent, r)
            .clickable(
                interactionSource = tap,
                indication = null,
                onClickLabel = "Type The " + part.caption,
                onClick = onTap,
            )
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (entry == null) {
            Text(
                value,
                color = colors.text,
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                fontFamily = bodyFont, lineHeight = 23.sp,
            )
        } else {
            // The digits so far, then a blinking caret, then the rest of the
            // part's value dimmed.
            Text(
                entry.digits,
                color = accent,
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                fontFamily = bodyFont, lineHeight = 23.sp,
            )
            Caret(accent)
            // The rest of the value is dimmed after the typed digits: typing "20" into "2026"
            // shows "20", the caret, then "26"; into "YYYY" it shows "YY" dimmed.
            Text(
                value.drop(entry.digits.length),
                color = accent.copy(alpha = 0.5f),
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                fontFamily = bodyFont, lineHeight = 23.sp,
            )
        }
    }
}

private fun Modifier.selectedTint(selected: Boolean, accent: Color, shape: RoundedCornerShape): Modifier =
    if (selected) background(accent.copy(alpha = 0.22f), shape) else this

@Composable
private fun Caret(colour: Color) {
    // The caret fades from full to clear in 500 ms and back, a blink of one second.
    val fade = rememberInfiniteTransition()
    val alpha by fade.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse),
    )
    Box(
        Modifier
            .size(width = 2.dp, height = 19.dp)
            .alpha(alpha)
            .background(colour),
    )
}

/** One part of the date as a zero-padded value, e.g. "01", "06", "2026". */
private fun partValue(date: LocalDate, part: DatePart): String = when (part) {
    DatePart.Day -> date.day.toString().padStart(2, '0')
    DatePart.Month -> date.monthNumber.toString().padStart(2, '0')
    // padStart never truncates: year 987 becomes "0987", and a five-digit year stays five digits.
    DatePart.Year -> date.year.toString().padStart(4, '0')
}

private fun placeholder(part: DatePart): String = when (part) {
    DatePart.Day -> "DD"
    DatePart.Month -> "MM"
    DatePart.Year -> "YYYY"
}

/**
 * A tap on a box opens the picker aimed at that box while it is closed;
 * while it is open, the tap is handed to the picker with the tapped part.
 */
private fun onBoxTap(
    picker: SpanPickerState,
    start: LocalDate,
    end: LocalDate,
    which: RangeEnd,
    part: DatePart?,
) {
    // Opening uses the committed dates, not a selection that is still being edited.
    if (!picker.isOpen) picker.open(start, end, which)
    else picker.tapBox(which, part)
}
