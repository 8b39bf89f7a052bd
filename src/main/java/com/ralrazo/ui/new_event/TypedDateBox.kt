/*
 * A date field that can be typed into: TypedDateBox shows a static DateBox until tapped, then
 * swaps in TypingDateBox, where digits are cleaned and parsed by TypedDateFormat and every input
 * that parses is passed to onTyped. The local typing flag is the only state the two share, and
 * TypingDateBox resets it through its onDone callback when the text field loses focus after having
 * had it. Below the field, a WeekStrip lays out Monday to Sunday around the typed date, or the
 * current one, with event dots from the picker cache. Picking a day in the strip reports it and
 * clears focus, which closes typing the same way.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.dates.preferredDateOrder
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.components.date_picker.TypedDateFormat
import com.ralrazo.ui.components.date_picker.rememberPickerEventCache
import com.ralrazo.ui.components.date_picker.PickerEventCache
import com.ralrazo.ui.screens.calendar_view.resolveEventColor

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * The labels are indexed by day offset from Monday, so their order must match the offsets
 * WeekStrip adds to the Monday it computes.
 */
private val StripWeekdays = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

/**
 * The DATE box that can be typed into. At rest it is a [DateBox]; a tap opens
 * a text field for typing the date, with a week strip below it and a button
 * to the full picker. [accent] rings the open field.
 *
 * With [onOpenQuestion] set, the box never opens for typing: a tap calls
 * [onOpenQuestion] instead. [prompt] is handed to the [DateBox].
 */
@Composable
fun TypedDateBox(
    date: LocalDate,
    accent: Color,
    onTyped: (LocalDate) -> Unit,
    onOpenPicker: () -> Unit,
    modifier: Modifier = Modifier,
    prompt: String? = null,
    onOpenQuestion: (() -> Unit)? = null,
) {
    // This flag is remembered at this call site, so it falls back to false if TypedDateBox leaves
    // composition.
    var typing by remember { mutableStateOf(false) }
    // When onOpenQuestion is set, the static box is shown whatever the flag holds, so typing mode
    // cannot appear.
    if (!typing || onOpenQuestion != null) {
        DateBox(
            label = "DATE",
            date = date,
            modifier = modifier.helpTopic("form.date").anchorsPicker()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "Type The Date",
                ) {
                    // A tap either hands control to the question callback or switches to typing;
                    // it never does both.
                    if (onOpenQuestion != null) onOpenQuestion() else typing = true
                },
            showIcon = true,
            prompt = prompt,
            onIconClick = onOpenQuestion ?: onOpenPicker,
        )
    } else {
        // The lambda is remembered so TypingDateBox receives the same instance on every
        // recomposition; calling it returns the box to the static DateBox.
        val clear = remember { { typing = false } }
        TypingDateBox(date, accent, onTyped, onOpenPicker, clear, modifier)
    }
}

/**
 * Typing always begins from an empty field, with the current date drawn faintly as a hint. Because
 * onTyped fires only for text that parses, a partly typed date leaves the caller's date unchanged.
 */
@Composable
private fun TypingDateBox(
    date: LocalDate,
    accent: Color,
    onTyped: (LocalDate) -> Unit,
    onOpenPicker: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    val colors = localCalendarColors.current
    val fontFamily = localBodyFontFamily.current
    // Built once from the preferred date order.
    val format = remember {
        // The remember has no keys, so a change to preferredDateOrder while the box is open only
        // takes effect the next time it opens. The delimiter falls back to "/" when the order
        // gives none.
        TypedDateFormat(
            preferredDateOrder.order,
            preferredDateOrder.delimiter ?: "/",
        )
    }
    // The field is empty on each opening, because closing removes TypingDateBox from composition
    // and discards this state.
    var field by remember { mutableStateOf(TextFieldValue("")) }
    // This is null while the text does not parse; the code below then falls back to date.
    val typed = format.parse(field.text)
    val fieldFocus = remember { FocusRequester() }
    // This is the focus manager despite its name. Calling clearFocus on it blurs the field, which
    // closes the box through onFocusChanged.
    val clearFocus = LocalFocusManager.current
    // Only a blur that follows focus closes the box, not the initial
    // unfocused state.
    var hadFocus by remember { mutableStateOf(false) }

    // Focus is requested once after the first composition so the keyboard opens at once; that
    // focus event is what sets hadFocus.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }

    val textStyle =
        TextStyle(
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
        )
    val shape = RoundedCornerShape(14.dp)
    Column(modifier = modifier.helpTopic("form.date-typing")) {
        Row(
            modifier = Modifier.fillMaxWidth().anchorsPicker()
                .background(colors.surface, shape)
                .border(2.dp, accent, shape)
                .padding(start = 14.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label, field and long form all the width the expand button
            // leaves.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "DATE",
                    color = colors.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily,
                    letterSpacing = 0.9.sp,
                )
                // Each change is rebuilt from the cleaned text with the caret at its end, so the
                // caret cannot sit past the text when cleaning drops characters. onTyped then runs
                // only if the cleaned text parses.
                BasicTextField(
                    value = field,
                    onValueChange = { changed ->
                        val clean = format.clean(changed.text)
                        field = TextFieldValue(clean, TextRange(clean.length))
                        format.parse(clean)?.let(onTyped)
                    },
                    singleLine = true,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(accent),
                    keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { clearFocus.clearFocus() }),
                    visualTransformation = format.visualTransformation,
                    modifier =
                    Modifier.fillMaxWidth().focusRequester(fieldFocus).onFocusChanged { state ->
                        if (state.isFocused) hadFocus = true else if (hadFocus) onDone()
                    },
                    decorationBox = { inner ->
                        // Behind the field: the typed part is drawn transparent
                        // and the rest of the date's digits show faintly as a hint.
                        Box(contentAlignment = Alignment.TopStart) {
                            // Both strings go through the same format, so their lengths are
                            // comparable. For example, if the typed part formats to 4 characters
                            // and the whole date to 10, the last 6 characters of the date appear
                            // as the hint.
                            val typedText = format.format(field.text)
                            val wholeText = format.format(format.digitsOf(date))
                            Text(
                                buildAnnotatedString {
                                    // The typed part is drawn transparent but still takes up its
                                    // width, so the hint starts exactly where the real glyphs end;
                                    // this depends on both using the same textStyle.
                                    withStyle(SpanStyle(color = Color.Transparent)) {
                                        append(typedText)
                                    }
                                    // This guard skips the hint once the typed text is as long as
                                    // the date's, so substring is never given a start past the
                                    // end.
                                    if (wholeText.length > typedText.length) {
                                        withStyle(SpanStyle(color = colors.faint)) {
                                            append(wholeText.substring(typedText.length))
                                        }
                                    }
                                },
                                maxLines = 1,
                                style = textStyle,
                            )
                            // The real input is drawn last, so it sits on top of the hint text.
                            inner()
                        }
                    },
                )
                // Long form of the typed date, or of [date] while nothing parses.
                Text(
                    SpanDateDisplay.longForms(typed ?: date).first(),
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    fontFamily = fontFamily,
                    maxLines = 1,
                )
            }
            // Clearing focus first closes typing through onDone, so the picker opens over the
            // static box rather than an open field.
            ExpandButton {
                clearFocus.clearFocus()
                onOpenPicker()
            }
        }
        // Both arguments are the same value, so the strip moves to the typed week as soon as the
        // text parses and rings that day.
        WeekStrip(
            around = typed ?: date,
            highlight = typed ?: date,
            accent = accent,
        ) { picked ->
            onTyped(picked)
            // The picked day is reported first, then the blur closes typing, even though the
            // field's own text may not match the picked day.
            clearFocus.clearFocus()
        }
    }
}

/**
 * Round button that leaves typing and opens the full picker.
 */
@Composable
private fun ExpandButton(onClick: () -> Unit) {
    val colors = localCalendarColors.current
    Box(
        modifier =
        Modifier.padding(start = 8.dp).size(44.dp).helpTopic("form.date-open")
            .border(1.dp, colors.border, CircleShape)
            .clickable(onClickLabel = "Open Calendar", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.OpenInFull,
            contentDescription = "Open Calendar",
            tint = colors.accent,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * The seven days from the Monday of [around]'s week; each cell shows the
 * day number and up to three event colour dots from the picker's event cache.
 *
 * [highlight] rings the cell that matches the live value.
 */
@Composable
private fun WeekStrip(
    around: LocalDate,
    highlight: LocalDate,
    accent: Color,
    onPick: (LocalDate) -> Unit,
) {
    // The cache supplies the events drawn as dots under each day.
    val cache = rememberPickerEventCache()
    // In kotlinx-datetime, DayOfWeek starts at MONDAY with ordinal 0. For a Thursday (ordinal 3),
    // 3 days are subtracted to reach that week's Monday; a Monday subtracts nothing.
    val monday = around.minus(DatePeriod(days = around.dayOfWeek.ordinal))
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).helpTopic("form.date-week"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Offsets 0 to 6 index StripWeekdays directly and give the seven consecutive days from
        // Monday.
        for (offset in 0 until 7) {
            val day = monday.plus(DatePeriod(days = offset))
            WeekStripCell(
                day = day,
                weekday = StripWeekdays[offset],
                isLive = day == highlight,
                accent = accent,
                cache = cache,
                modifier = Modifier.weight(1f),
            ) { onPick(day) }
        }
    }
}

/**
 * A single day cell. The whole cell is clickable without a ripple, and the live day gets an accent
 * ring and accent-coloured number.
 */
@Composable
private fun WeekStripCell(
    day: LocalDate,
    weekday: String,
    isLive: Boolean,
    accent: Color,
    cache: PickerEventCache,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = localCalendarColors.current
    val fontFamily = localBodyFontFamily.current
    val themeMode = localCalendarThemeMode.current
    val shape = RoundedCornerShape(10.dp)
    // The live value's cell gets an accent ring; the panel stays filled.
    Column(
        modifier =
        modifier.background(colors.surface, shape)
            .then(if (isLive) Modifier.border(2.dp, accent, shape) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = "Pick This Day",
                onClick = onClick,
            )
            .padding(top = 4.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            weekday,
            color = colors.muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            letterSpacing = 0.6.sp,
        )
        // day.day is the day of the month, so only the number shows; the month is left to the long
        // form above.
        Text(
            day.day.toString(),
            color = if (isLive) accent else colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
        )
        // The fixed height keeps every cell the same size whether it has no dots or three, since
        // 2dp of padding plus 5dp dots fill it.
        Row(
            modifier = Modifier.height(7.dp).padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most the first three events the cache returns for the day get a dot, each
            // coloured for the current theme mode; any further events are not shown.
            for (placed in cache.on(day).take(3)) {
                Box(
                    Modifier.size(5.dp).background(
                        resolveEventColor(placed.event, themeMode),
                        CircleShape,
                    ),
                )
            }
        }
    }
}
