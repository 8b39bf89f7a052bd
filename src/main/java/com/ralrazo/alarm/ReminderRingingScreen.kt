/*
 * Builds the full-screen ringing view for a reminder: a bell or an app icon, the title and detail
 * lines, a "Remind Me Later" button that opens a defer sheet, and a slide that marks the reminder
 * done or dismisses a late ring. ReminderRingingScreen remembers its own state, such as the
 * current time ticked each second, sheet visibility, confirmation text and a mute flag, and passes
 * plain callbacks down. ringingScreenBody lays out the same job but receives that state as
 * MutableState holders from its caller, read and written through the small accessor functions near
 * the end. ReminderDeferSheet keeps the choice between a duration and an exact time, computes the
 * target instant, and reports it only through onConfirm. A confirmed deferral hands the instant to
 * onDefer and then shows a confirmation.
 */
package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.AlertAction
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Instant
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Wires the ringing UI to caller callbacks. When late carries a clock the screen switches to late
 * mode: a chip and a phrase appear, an app icon may replace the bell, the mute toggle is withheld,
 * and the slide calls late.onDismiss instead of onComplete. The nullable callbacks default to
 * empty lambdas rather than null, so by default the mute and action hooks count as present.
 */
@Composable
fun ReminderRingingScreen(
    reminderTitle: String,
    category: String? = null,
    scheduleDescription: String? = null,
    completionMessage: String? = "Marked complete. The next reminder remains on schedule.",
    onComplete: () -> Unit,
    onDefer: (Instant) -> Unit,
    onRemindMeLater: (() -> Unit)? = {},
    onMute: (() -> Unit)? = {},
    action: AlertAction? = null,
    appIcon: ImageBitmap? = null,
    onAction: (() -> Unit)? = {},
    modifier: Modifier = Modifier,
    bellSizeFraction: Float = 0.30f,
    late: LateRing? = null,
) {
    val calendarColors = LocalCalendarColors.current
    // Seeded at first composition and rewritten by the ticker below. The defer sheet reads it to
    // seed its exact time and to judge whether a chosen target lies in the future.
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Drives both whether the sheet is composed and the negative sheet offset handed to the drag
    // intent.
    var showDeferSheet by remember { mutableStateOf(false) }
    // Text shown under the action chips, where null shows nothing. It is set after completing a
    // reminder or confirming a deferral.
    var confirmation by remember { mutableStateOf<String?>(null) }
    var slideResetKey by remember { mutableIntStateOf(0) }
    // Local flag flipped by the bell's toggle and passed to BellIcon. The toggle lambda only flips
    // this flag and does not call onMute.
    var muted by remember { mutableStateOf(false) }
    // Refreshes the current time once a second.
    LaunchedEffect(Unit) {
        // Loops until the effect leaves composition, which cancels the coroutine at its delay.
        // Keyed on Unit, so it starts once and is not restarted by recomposition.
        while (true) {
            now = Clock.System.now()
            delay(1_000)
        }
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(calendarColors.bg),
    ) {
        // Extra gap added to the sheet height when telling the drag logic where the open sheet
        // sits.
        val sheetGap = 8.dp
        // The bell's pixel size is the window width times the fraction, e.g. 360dp × 0.30 = 108dp.
        // While the sheet is open the offset is minus 76% of the available height plus the gap,
        // e.g. maxHeight 800dp gives -(608dp + 8dp) = -616dp, converted to pixels with the current
        // density. When the sheet is closed the offset is 0.
        val dragIntent = rememberReminderRingDragIntent(
            bellSizePx = with(LocalDensity.current) { (maxWidth * bellSizeFraction).toPx() },
            compactTrailingControlWidth = 140.dp,
            sheetOffsetPx = if (showDeferSheet) {
                with(LocalDensity.current) {
                    -(maxHeight * 0.76f + sheetGap).toPx()
                }
            } else {
                0f
            },
        )
        // Secondary controls stay when the window is at least as wide as the compact width the
        // drag intent reports, e.g. 360dp ≥ 140dp gives true. When no width is reported they stay
        // as well. The negation is passed as compact to the action chip row.
        val hasSecondaryAlarmControls = dragIntent.compactTrailingControlWidth?.let { width ->
            maxWidth >= width
        } ?: true
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 20.dp)
                .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The chip appears only when the late ring has a clock. Its label is null without a
            // phrase, and otherwise the phrase is prefixed with "Rang silently". Merging
            // descendants makes accessibility services read the chip as a single node.
            if (late?.clock != null) {
                LateRingChip(
                    late.phrase?.let { "Rang silently $it" },
                    Modifier.padding(top = 12.dp).semantics(mergeDescendants = true) {}
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                // The mute toggle is offered only outside late mode, and only if at least one mute
                // callback exists. With the default onMute of {}, that holds whenever late has no
                // clock.
                val showMuteToggle = late?.clock == null &&
                    (onMute != null || late?.onMute != null)
                // The bell is sized from the full window width, not from this padded column. The
                // drop-reveal gesture calls the screen's onMute and then the late ring's onMute,
                // each only if present. The toggle button only flips the local muted flag, and it
                // is told about late mode and the drag's bar strength.
                val bellModifier = Modifier
                    .size(this@BoxWithConstraints.maxWidth * bellSizeFraction)
                    .bellDropReveal(enabled = showMuteToggle) {
                        if (onMute != null) {
                            onMute()
                        }
                        late?.onMute?.invoke()
                    }
                    .muteToggleButton(
                        needsToPlayServices = late?.clock != null,
                        muted = muted,
                        dragProgress = dragIntent.barStrength
                    ) { muted = !muted }
                // The app icon replaces the bell only in late mode. In that branch bellModifier,
                // and with it both mute gestures, is never applied.
                if (late?.clock != null && appIcon != null) {
                    ThirdPartyAlarmApp(
                        appIcon = appIcon,
                        applyIconCircleBg = true,
                        iconScaleFactor = 0.28f
                    )
                } else {
                    BellIcon(
                        contentDescription = "Alarm",
                        tint = calendarColors.white100,
                        muted = muted,
                        modifier = bellModifier,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = reminderTitle,
                        style = TextStyle(
                            fontFamily = rememberBodyFontFamily(),
                            fontWeight = FontWeight.Medium,
                            fontSize = TextUnit(28.0f, TextUnitType.Sp),
                            lineHeight = TextUnit(32.0f, TextUnitType.Sp),
                            textAlign = TextAlign.Center,
                        ),
                        color = calendarColors.white100,
                    )
                    // The phrase line shows only in late mode, in the same muted style as the
                    // detail line below.
                    val latePhrase = late?.phrase
                    if (late?.clock != null && latePhrase != null) {
                        Text(
                            text = latePhrase,
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                fontFamily = rememberBodyFontFamily(),
                                fontWeight = FontWeight.Normal,
                                fontSize = TextUnit(16.0f, TextUnitType.Sp),
                                lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                            ),
                            color = calendarColors.white70,
                        )
                    }
                    // Joins whichever of category and schedule description are non-null with a
                    // middle dot, and a blank result hides the line. Example: "Health" and "Daily
                    // at 8" give "Health · Daily at 8"; "Health" alone gives "Health"; both null
                    // gives "", so no line is shown.
                    val detailLine = listOfNotNull(
                        category,
                        scheduleDescription,
                    ).joinToString(" · ").takeIf { it.isNotBlank() }
                    if (detailLine != null) {
                        Text(
                            text = detailLine,
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                fontFamily = rememberBodyFontFamily(),
                                fontWeight = FontWeight.Normal,
                                fontSize = TextUnit(16.0f, TextUnitType.Sp),
                                lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                            ),
                            color = calendarColors.white70,
                        )
                    }
                }
            }
            // compact mirrors the width check above, so narrow windows get the compact chip row.
            // late is reduced to whether the ring has a clock.
            actionChipRow(
                action = action,
                late = late?.clock != null,
                onAction = onAction,
                compact = !hasSecondaryAlarmControls,
            )
            // The polite live region lets screen readers announce a new confirmation without
            // cutting into speech already in progress.
            confirmation?.let { text ->
                Text(
                    text = text,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontFamily = rememberBodyFontFamily(),
                        fontWeight = FontWeight.Normal,
                        fontSize = TextUnit(16.0f, TextUnitType.Sp),
                        lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                    ),
                    color = calendarColors.white70,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            // In late mode, completing only calls late.onDismiss and sets no confirmation.
            // Otherwise onComplete runs first and then completionMessage is stored, so a null
            // message leaves no confirmation text.
            SlideToControl(
                late = late,
                resetKey = slideResetKey,
                onComplete = {
                    if (late?.clock != null) {
                        late.onDismiss?.invoke()
                    } else {
                        onComplete()
                        confirmation = completionMessage
                    }
                },
                onDefer = onDefer,
                onRemindMeLater = onRemindMeLater,
                onExpandedDeferClicked = { showDeferSheet = true },
            )
        }
        // Composed after the column, so it sits above the content in this box. It gets the same
        // defer, later and mute callbacks, plus the late ring's dismiss.
        ReminderAlarmGesture(
            dragIntent = dragIntent,
            density = LocalDensity.current,
            onDefer = onDefer,
            onRemindMeLater = onRemindMeLater,
            onMute = onMute,
            onLateDismiss = late?.onDismiss,
        )
        // The sheet is drawn last, above the gesture layer. Dismissing it only hides it; a
        // deferral goes out only through onConfirm.
        if (showDeferSheet) {
            // Composed only while showDeferSheet is true, so its remembered mode, duration and
            // time start fresh on each opening, and visible is always true here. onConfirm hides
            // the sheet before calling onDefer, then writes a confirmation with the formatted
            // target.
            ReminderDeferSheet(
                visible = true,
                reminderTitle = reminderTitle,
                now = now,
                onDismiss = { showDeferSheet = false },
                onConfirm = { until ->
                    showDeferSheet = false
                    onDefer(until)
                    confirmation = "Ringing again ${formatResolvedTarget(until)}. The schedule is unchanged."
                },
            )
        }
    }
}

// Fades a full-screen panel in and out while a confirmation is present,
// using the calendar colours and header/body fonts.
@Composable
internal fun ReminderConfirmationOverlay(confirmation: ReminderConfirmation?, onReset: () -> Unit) {
    val colors = LocalCalendarColors.current
    val playfair = rememberHeaderFontFamily()
    val smallFonts = rememberBodyFontFamily()

    // Entry fades over 350 ms and exit over 220 ms. The content's own null check decides whether
    // anything is drawn inside.
    AnimatedVisibility(
        visible = confirmation != null,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(350)),
        exit = fadeOut(animationSpec = tween(220))
    ) {
        ReminderConfirmationOverlayContent(confirmation, colors, playfair, smallFonts, onReset, this)
    }
}

/**
 * Sheet for choosing when a deferred reminder rings again. Each of its five values lives in a
 * MutableState holder that is delegated to a local var and also handed whole to
 * ReminderDeferSheetContent and onExactTimeSelected, so those callees write the very state this
 * function reads. The target instant is recomputed on every recomposition.
 */
@Composable
fun ReminderDeferSheet(
    visible: Boolean,
    reminderTitle: String,
    now: Instant,
    onDismiss: () -> Unit,
    onConfirm: (Instant) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val modeState = remember { mutableStateOf(DeferMode.Duration) }
    var mode by modeState
    val durationState = remember { mutableStateOf(Duration(1)) }
    var duration by durationState
    val exactTimeState = remember { mutableStateOf(LocalTime(0, 0, 0, 0)) }
    var exactTime by exactTimeState
    val dayOffsetState = remember { mutableIntStateOf(0) }
    var dayOffset by dayOffsetState
    val showPickerState = remember { mutableStateOf(false) }
    var showPicker by showPickerState

    // When the sheet opens, seed the exact time to the next whole hour, rolling into tomorrow at
    // the day boundary, and reset the mode and duration to their defaults.
    LaunchedEffect(visible) {
        // Reruns each time visible changes, but only a switch to true reseeds. Closing the sheet
        // keeps the previous choices until the next opening.
        if (visible) {
            // now is read once, when the effect starts. Later ticks of now do not reseed the time.
            val localNow = now.toLocalDateTime(TimeZone.currentSystemDefault())
            // Example: 23:40 gives (23 + 1) % 24 = 0, so the time becomes 00:00 with dayOffset 1.
            // 14:10 gives 15:00 with dayOffset 0. Minutes are dropped, so the seed is always a
            // whole hour.
            val nextHour = (localNow.hour + 1) % 24
            mode = DeferMode.Duration
            duration = Duration(1)
            exactTime = LocalTime(nextHour, 0, 0, 0)
            dayOffset = if (nextHour == 0) 1 else 0
        }
    }

    // calculateTarget receives every value whatever the mode. Switching modes therefore changes
    // the target at once without clearing the other mode's choice.
    val target = calculateTarget(now, mode, duration, exactTime, dayOffset)
    // Duration needs a positive span; ExactTime needs a target that lands after "now".
    val isValid = when (mode) {
        DeferMode.Duration -> duration.toTotalMinutes() > 0
        DeferMode.ExactTime -> target > now
    }

    // Independent fade visibility so the sheet body slides up while the scrim fades.
    AnimatedVisibility(visible = visible, modifier = Modifier.fillMaxSize(), enter = fadeIn(tween(220)), exit = fadeOut(tween(220))) {
        ReminderDeferSheetScrim(onDismiss)
    }
    // Both offset helpers return the full height, so the body enters from one full sheet height
    // below and leaves the same way. The slide takes 320 ms in and 260 ms out, while the scrim
    // fades over 220 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(320)) { deferSheetEnterOffset(it) },
        exit = slideOutVertically(tween(260)) { deferSheetExitOffset(it) },
    ) {
        // Receives the state holders themselves, not their values, so choices made inside write
        // straight back into this sheet's state and change target and isValid above.
        ReminderDeferSheetContent(colors, reminderTitle, target, isValid, modeState, showPickerState, durationState, exactTimeState, dayOffsetState, onDismiss, onConfirm, this)
    }

    // The picker opens on the current exact time and offset and allows positive day offsets. A
    // chosen result goes through onExactTimeSelected, which also closes the picker.
    if (showPicker) {
        EventTimePickerDialog(
            initialTime = exactTime,
            initialDayOffset = dayOffset,
            dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
            onDismissRequest = { showPicker = false },
            onTimeSelected = { result -> onExactTimeSelected(exactTimeState, dayOffsetState, showPickerState, result) },
        )
    }
}

@Composable
internal fun SheetTitle() {
    // Builds "Remind Me Later" as one annotated string, so both parts share the bold header font
    // while only "Later" is accent-coloured and underlined.
    val colors = LocalCalendarColors.current
    val headerFont = rememberHeaderFontFamily()
    Text(
        text = buildAnnotatedString {
            append("Remind Me ")
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append("Later")
            }
        },
        color = colors.text,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = headerFont,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun FieldLabel(label: String) {
    // Section label forced to upper case across the full width, set small, bold and letter-spaced
    // in the muted colour.
    val colors = LocalCalendarColors.current
    val bodyFont = rememberBodyFontFamily()
    Text(
        text = label.uppercase(),
        modifier = Modifier.fillMaxWidth(),
        color = colors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
        letterSpacing = 1.6.sp,
    )
}

// A picker row that lets the user choose between the available defer modes,
// highlighting the selected one.
@Composable
internal fun DeferModePicker(mode: DeferMode, onModeChange: (DeferMode) -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(99.dp))
            .background(c.surface2)
            .padding(3.dp),
    ) {
        // Iterates a fixed two-item list, so the remember call inside the loop always lands at the
        // same two composition positions. A tap reports its mode even when that mode is already
        // selected, and clicks draw no indication.
        for (m in listOf(DeferMode.Duration, DeferMode.ExactTime)) {
            val selected = m == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(99.dp))
                    .then(if (selected) Modifier.background(c.surface).border(1.5.dp, c.accent, RoundedCornerShape(99.dp)) else Modifier)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onModeChange(m) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when (m) {
                        DeferMode.Duration -> "Duration"
                        DeferMode.ExactTime -> "Exact time"
                    },
                    color = if (selected) c.accent else c.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = rememberBodyFontFamily(),
                )
            }
        }
    }
}

/**
 * Equal-width chip row with one chip per option. Selection is by equality with option, so if
 * option is not in options nothing is highlighted. An option flagged default gets a star after its
 * label, and labels stay on one line.
 */
@Composable
private fun DurationPicker(
    option: SnoozeOption,
    options: List<SnoozeOption>,
    onOptionChange: (SnoozeOption) -> Unit,
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { o ->
            val selected = o == option
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .then(if (selected) Modifier.background(c.surface).border(1.5.dp, c.accent, RoundedCornerShape(12.dp)) else Modifier.border(1.dp, c.border, RoundedCornerShape(12.dp)))
                    .clickable { onOptionChange(o) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (o.default) "${o.label} ★" else o.label,
                    color = if (selected) c.accent else c.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = rememberBodyFontFamily(),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Row with a "Choose time…" button that calls openExact, followed by an AlertDialog holding a
 * Material time picker bound to timePickerState. The dialog is composed unconditionally with the
 * row, so it is displayed for as long as this function stays in composition. "Set reminder" calls
 * confirmExact, while "Back" and any dismiss request call cancelPicker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExactTimePicker(
    openExact: () -> Unit,
    cancelPicker: () -> Unit,
    timePickerState: TimePickerState,
    confirmExact: () -> Unit,
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Pick a time",
            color = c.ink,
            fontSize = 13.sp,
            fontFamily = rememberBodyFontFamily(),
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(c.accentBg)
                .clickable { openExact() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = "Choose time…",
                color = c.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = rememberBodyFontFamily(),
            )
        }
    }
    AlertDialog(
        onDismissRequest = cancelPicker,
        title = {
            Text(
                text = "Reminder time",
                color = c.ink,
                fontFamily = rememberBodyFontFamily(),
            )
        },
        text = {
            TimePicker(
                state = timePickerState,
                colors = TimePickerDefaults.colors(
                    clockDialColor = c.surface2,
                    selectorColor = c.accent,
                    containerColor = c.surface,
                    periodSelectorBorderColor = c.border,
                    timeSelectorSelectedContainerColor = c.accentBg,
                    periodSelectorSelectedContainerColor = c.accentBg,
                    timeSelectorSelectedContentColor = c.accent,
                    periodSelectorSelectedContentColor = c.accent,
                    clockDialSelectedContentColor = c.onAccent,
                    clockDialUnselectedContentColor = c.ink,
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = confirmExact) { Text("Set reminder") }
        },
        dismissButton = {
            TextButton(onClick = cancelPicker) { Text("Back") }
        },
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.ink,
    )

}

// Tappable row that shows the chosen time and, if set, the day offset.
@Composable
internal fun ExactTimePickerLauncher(
    time: LocalTime,
    dayOffset: Int,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFontFamily = rememberBodyFontFamily()
    Column(modifier = Modifier.fillMaxWidth()) {
        FieldLabel("Time")
        Spacer(modifier = Modifier.height(8.dp))
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                // Hour and minute each go through twoDigits. Because time.hour runs 0–23, the
                // value reads as a 24-hour clock.
                Text(
                    text = "${twoDigits(time.hour)}:${twoDigits(time.minute)}",
                    color = colors.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFontFamily,
                )
                // Only positive offsets are shown: 1 reads "+1 day" and 3 reads "+3 days", while 0
                // shows no second line.
                if (dayOffset > 0) {
                    Text(
                        text = "+$dayOffset ${if (dayOffset == 1) "day" else "days"}",
                        color = colors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFontFamily,
                    )
                }
            }
            Text(
                text = "Choose time",
                color = colors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFontFamily,
            )
        }
    }
}

/**
 * Alternate ringing layout that takes its state as MutableState holders and a
 * BoxWithConstraintsScope from the caller instead of remembering them. It draws an ambient glow, a
 * clock, the bell area, a "Remind Me Later" button, a slide to mark done and a note. It then adds
 * the confirmation overlay and a defer sheet that stays composed and only toggles visible.
 */
@Composable
private fun ringingScreenBody(
    bellSizeFraction: Float,
    reminderTitle: String,
    onDefer: (Instant) -> Unit,
    onRemindMeLater: () -> Unit,
    onComplete: () -> Unit,
    completionMessage: String,
    colors: CalendarColors,
    now: MutableState<Instant>,
    late: LateRing,
    category: String,
    scheduleDescription: String,
    action: AlertAction,
    appIcon: ImageBitmap,
    onAction: () -> Unit,
    onMute: () -> Unit,
    confirmation: MutableState<ReminderConfirmation?>,
    muted: MutableState<Boolean>,
    showDeferSheet: MutableState<Boolean>,
    slideResetKey: MutableIntState,
    scope: BoxWithConstraintsScope,
) {
    // Clamps the bell fraction to 10–60% of the window width. For a 400dp window, 0.8 becomes 0.6
    // and gives a 240dp bell, while 0.3 passes through and gives 120dp.
    val safeBellFraction = bellSizeFraction.coerceIn(0.10f, 0.60f)
    val bellFromWindow = scope.maxWidth * safeBellFraction

    RingingAmbientGlow()

    // Match the alarm: respect the top safe area (status bar) on every device.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .padding(horizontal = 28.dp)
            .padding(top = 22.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The clock gets the instant held in now, so it follows whatever value the caller writes
        // into that holder.
        RingingClock(ringingScreenNow(now))

        // The bell area gets the leftover height (flex). The snooze sits
        // BELOW it as its own button, and the confirm buttons at the bottom.
        val waveFromWindow = scope.maxWidth * 0.75f
        // weight(1f) gives this box the height left after the clock, button, spacers, slide and
        // note. That maxHeight reaches ringingBoxContent through this scope, together with a wave
        // size of 75% of the window width, e.g. 300dp for 400dp.
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            ringingBoxContent(
                bellFromWindow,
                late,
                waveFromWindow,
                reminderTitle,
                category,
                scheduleDescription,
                action,
                appIcon,
                onAction,
                onMute,
                confirmation,
                muted,
                now,
                this
            )
        }

        // Remind Me Later — opens the defer sheet. Does NOT complete the reminder.
        OutlinePillButton("Remind Me Later", onClick = remember(onRemindMeLater) {
            {
                // The caller's hook runs before the sheet is shown. The lambda is rebuilt only
                // when onRemindMeLater changes, so it keeps the showDeferSheet holder captured
                // when it was built.
                onRemindMeLater()
                setDeferSheetVisible(showDeferSheet, true)
            }
        })

        // The slide below shows the current reset key and, on confirm, calls completeAndConfirm
        // with onComplete, the message and the confirmation holder. Its lambda is rebuilt only
        // when onComplete or completionMessage changes.
        Spacer(Modifier.height(16.dp))

        // Mark Done — slide to confirm that the reminder is finished.
        SlideToConfirm(
            label = "Slide when done",
            resetKey = slideResetKeyOf(slideResetKey),
            confirmActionLabel = "Mark Done",
            onConfirm = remember(onComplete, completionMessage) { { completeAndConfirm(onComplete, completionMessage, confirmation) } },
        )

        Spacer(Modifier.height(14.dp))
        Text(
            "Deferring won't change the schedule",
            color = colors.faint,
            fontSize = 11.sp,
            fontFamily = rememberBodyFontFamily(),
            letterSpacing = 0.2.sp,
            textAlign = TextAlign.Center,
        )
    }

    // Reset first clears the confirmation, which fades the overlay out. It then raises the slide
    // key by one, e.g. 2 becomes 3, so SlideToConfirm receives a new resetKey.
    ReminderConfirmationOverlay(
        confirmation = confirmationOf(confirmation),
        onReset = remember { {
            setConfirmation(confirmation, null)
            setSlideResetKey(slideResetKey, slideResetKeyOf(slideResetKey) + 1)
        } },
    )

    // Always composed here, so the sheet's remembered choices survive between openings and its
    // open effect reseeds them each time visible turns true. Confirming goes through deferTo.
    ReminderDeferSheet(
        visible = isDeferSheetVisible(showDeferSheet),
        reminderTitle = reminderTitle,
        now = ringingScreenNow(now),
        onDismiss = remember { { setDeferSheetVisible(showDeferSheet, false) } },
        onConfirm = remember(onDefer) {
            { target -> deferTo(onDefer, showDeferSheet, confirmation, target) }
        },
    )
}

// Content of the reminder confirmation overlay:
// a centred column with a check badge, the title, the body text and a reset button.
// Shows nothing while there is no confirmation.
@Composable
private fun ReminderConfirmationOverlayContent(
    confirmation: ReminderConfirmation?,
    colors: CalendarColors,
    playfair: FontFamily,
    smallFonts: FontFamily,
    onReset: () -> Unit,
    animatedVisibility: AnimatedVisibilityScope,
) {
    // Without a confirmation, the Elvis return leaves the composable before anything is emitted.
    confirmation ?: return
    // The opaque background hides the ringing screen underneath, and the body text is held to 72%
    // of the width.
    Column(modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(64.dp).clip(CircleShape).background(colors.accentBg).border(1.5.dp, colors.accent, CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.accent)
        }
        Spacer(Modifier.height(14.dp))
        Text(confirmation.title, color = colors.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = playfair)
        Spacer(Modifier.height(10.dp))
        Text(confirmation.body, modifier = Modifier.fillMaxWidth(0.72f), color = colors.muted, fontSize = 13.sp, fontFamily = smallFonts, textAlign = TextAlign.Center, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        Box(modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(colors.surface).border(1.dp, colors.border, RoundedCornerShape(99.dp)).clickable(onClick = onReset).padding(horizontal = 24.dp, vertical = 11.dp)) {
            Text("Reset", color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = smallFonts)
        }
    }
}

// This part of the file holds the small helpers used by the reminder defer sheet:
// reads and writes for its remembered state, the selection callbacks, and the
// full-screen dimmed scrim that dismisses the sheet when tapped.

private fun onDeferModeSelected(
    modeState: MutableState<DeferMode>,
    showExactTimePickerState: MutableState<Boolean>,
    selected: DeferMode,
) {
    // The mode is stored first. Choosing ExactTime also opens the time picker at once, while
    // choosing Duration leaves the picker flag as it was.
    modeState.value = selected
    if (selected == DeferMode.ExactTime) {
        showExactTimePickerState.value = true
    }
}

private fun onDurationSelected(
    selectedDurationState: MutableState<Duration>,
    duration: Duration,
) {
    selectedDurationState.value = duration
}

/**
 * Copies the picked time and its day count into the sheet's state as given, with no clamping, then
 * closes the picker.
 */
private fun onExactTimeSelected(
    exactTimeState: MutableState<LocalTime>,
    dayOffsetState: MutableIntState,
    showExactTimePickerState: MutableState<Boolean>,
    selected: TimeWithDays,
) {
    exactTimeState.value = selected.time
    dayOffsetState.intValue = selected.daysOffset
    showExactTimePickerState.value = false
}

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside AnimatedVisibility content,
 * as ReminderDeferSheet does. It covers the screen with 30% black and calls onDismiss on a tap,
 * with no indication.
 */
@Composable
private fun AnimatedVisibilityScope.ReminderDeferSheetScrim(
    onDismiss: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    )
}

/** Reads of the ringing screen's remembered state, and the writes its callbacks make. */
private fun ringingScreenNow(now: MutableState<Instant>): Instant = now.value

private fun isDeferSheetVisible(showDeferSheet: MutableState<Boolean>): Boolean = showDeferSheet.value

private fun setDeferSheetVisible(showDeferSheet: MutableState<Boolean>, visible: Boolean) {
    showDeferSheet.value = visible
}

private fun confirmationOf(confirmation: MutableState<ReminderConfirmation?>): ReminderConfirmation? = confirmation.value

private fun setConfirmation(confirmation: MutableState<ReminderConfirmation?>, value: ReminderConfirmation?) {
    confirmation.value = value
}

private fun slideResetKeyOf(slideResetKey: MutableIntState): Int = slideResetKey.intValue

private fun setSlideResetKey(slideResetKey: MutableIntState, value: Int) {
    slideResetKey.intValue = value
}

/** The sheet slides in from, and out to, its own full height below the screen. */
private fun deferSheetEnterOffset(fullHeight: Int): Int = fullHeight

private fun deferSheetExitOffset(fullHeight: Int): Int = fullHeight

/**
 * Hides the sheet, hands the target to [onDefer], then confirms the deferral; the schedule itself
 * is left as it is.
 */
private fun deferTo(
    onDefer: (Instant) -> Unit,
    showDeferSheet: MutableState<Boolean>,
    confirmation: MutableState<ReminderConfirmation?>,
    target: Instant,
) {
    // All three steps run in the same call, so the hidden sheet and the new confirmation are
    // picked up together by the next recomposition. formatResolvedTarget turns the instant into
    // the wording shown in the overlay body.
    setDeferSheetVisible(showDeferSheet, false)
    onDefer(target)
    setConfirmation(
        confirmation,
        ReminderConfirmation("Deferred", "Ringing again ${formatResolvedTarget(target)}. The schedule is unchanged."),
    )
}

/**
 * The bell area: bell and wave sizes from the window and the height this box gets, then the centre
 * column. Ringing stops once a confirmation shows or the reminder is muted.
 */
@Composable
private fun ringingBoxContent(
    bellFromWindow: Dp,
    late: LateRing?,
    waveFromWindow: Dp,
    reminderTitle: String,
    category: String?,
    scheduleDescription: String?,
    action: AlertAction?,
    appIcon: ImageBitmap?,
    onAction: () -> Unit,
    onMute: () -> Unit,
    confirmation: MutableState<ReminderConfirmation?>,
    muted: MutableState<Boolean>,
    now: MutableState<Instant>,
    scope: BoxWithConstraintsScope,
) {
    // Both diameters depend on the size derived from the window width, this box's maxHeight and
    // whether a late ring was passed at all (late != null, not whether it has a clock).
    val bellDiameter = ringingBellDiameter(bellFromWindow, scope.maxHeight, late != null)
    val maxWaveDiameter = ringingWaveDiameter(waveFromWindow, scope.maxHeight, late != null)
    // The first argument is the ringing flag: true only while no confirmation is set and the
    // reminder is not muted. Muting goes through muteAndNotify with the muted holder, and the
    // late-ring lines come from lateRingLines using the current instant.
    RingingCentreContent(
        confirmationOf(confirmation) == null && !muted.value,
        "Reminder",
        reminderTitle,
        category,
        ReminderChipColour,
        scheduleDescription,
        bellDiameter,
        maxWaveDiameter,
        action,
        appIcon,
        onAction,
        muted.value,
        { muteAndNotify(onMute, muted) },
        lateRingLines(late, ringingScreenNow(now)),
    )
}

/**
 * The bottom controls, as in the body above: "Remind Me Later" tells [onRemindMeLater] and opens
 * the defer sheet ([onExpandedDeferClicked]); below it the slide marks the reminder done, or
 * dismisses a late ring. The sheet hands its choice to [onDefer] itself, so it is not called here.
 */
@Composable
fun SlideToControl(
    late: LateRing?,
    resetKey: Int,
    onComplete: () -> Unit,
    onDefer: (Instant) -> Unit,
    onRemindMeLater: (() -> Unit)?,
    onExpandedDeferClicked: () -> Unit,
) {
    // Late mode means a late ring that has a clock; a late ring without one keeps the normal
    // labels. The slide's wording switches between dismiss and done, but onConfirm is onComplete
    // either way, so the caller decides what confirming means.
    val lateMode = late?.clock != null
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null hook is skipped and the sheet still opens. When the hook is present, it runs
        // before the sheet is requested.
        OutlinePillButton("Remind Me Later", onClick = {
            onRemindMeLater?.invoke()
            onExpandedDeferClicked()
        })
        Spacer(Modifier.height(16.dp))
        SlideToConfirm(
            label = if (lateMode) "Slide to dismiss" else "Slide when done",
            resetKey = resetKey,
            confirmActionLabel = if (lateMode) "Dismiss" else "Mark Done",
            onConfirm = onComplete,
        )
    }
}
