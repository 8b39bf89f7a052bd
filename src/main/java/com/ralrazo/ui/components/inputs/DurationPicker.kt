/*
 * Lets the user pick a duration as days, hours and minutes, limited by a maximum. On the pointer
 * shell the dialog hands everything to a popover. Otherwise DurationPickerDialog keeps the last
 * value reported by DurationPicker and passes it out when Continue is pressed. DurationPicker
 * builds the hour and minute label lists from the maximum and the current day offset, and gives
 * them to two RollingColumns and a day-offset picker. Each RollingColumn stores its position as a
 * negative pixel offset in an Animatable. Drags snap that offset, and release flings it and then
 * springs to a whole item. A snapshotFlow turns the offset into an index and reports it upward,
 * and the column realigns to the index it is given whenever no drag or fling is running.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.adaptive.isPointerShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Hours in a day for duration picker */
private const val HOURS_PER_DAY = 24

/**
 * Durations screen: SET DURATION header, readout, two rolling columns
 * separated by a colon, a day-offset picker, and Cancel / Continue actions.
 *
 * @param initialDuration Initial duration value
 * @param onDismissRequest Called when dialog is dismissed
 * @param onDurationSelected Called when Continue button is pressed
 * @param maxDuration Maximum allowed duration (optional)
 * @param dayOffsetMode Controls day-offset behaviour; DONT_ALLOW_DAYS hides it.
 * @param startTime Slot start time, when known; only passed to the duration popover on the pointer shell.
 */
@Composable
fun DurationPickerDialog(
    initialDuration: Duration = Duration(hours = 1, minutes = 30),
    onDismissRequest: () -> Unit,
    onDurationSelected: (Duration) -> Unit,
    maxDuration: Duration = Duration.maxDuration(),
    dayOffsetMode: DayOffsetMode = DayOffsetMode.ALLOW_BOTH_DAYS,
    startTime: LocalTime? = null
) {
    // On the pointer shell the popover replaces the dialog entirely, with limits built from
    // maxDuration and dayOffsetMode, and the early return means none of the state below is
    // created.
    if (isPointerShell()) {
        DurationPopover(
            initialDuration = initialDuration,
            limits = DurationLimits.of(maxDuration, dayOffsetMode),
            start = startTime,
            onDismissRequest = onDismissRequest,
            onDurationSelected = onDurationSelected
        )
        return
    }
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Remembered without a key, so a new initialDuration does not reset it. It changes only when
    // DurationPicker reports a value, and Continue sends whatever was reported last.
    var selectedDuration by remember { mutableStateOf(initialDuration) }
    DisableSelection {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        // The panel's width and rounded background go in as the first modifier, and
        // "screen.duration" matches the helpTopic set on the inner Box.
        HelpLayer(
            Modifier
                .fillMaxWidth(0.92f)
                .background(colors.bg, RoundedCornerShape(16.dp)),
            "screen.duration",
            true
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .helpTopic("screen.duration")
                    .padding(24.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // MODAL header.
                    Text(
                        text = "SET DURATION",
                        color = colors.muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                        letterSpacing = 0.5.sp
                    )

                    // Receives initialDuration rather than selectedDuration, so the picker keeps
                    // its own working state and only reports changes back through
                    // onDurationChanged.
                    DurationPicker(
                        initialDuration = initialDuration,
                        onDurationChanged = { selectedDuration = it },
                        maxDuration = maxDuration,
                        dayOffsetMode = dayOffsetMode
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = onDismissRequest,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = colors.muted
                            ),
                            border = BorderStroke(1.dp, colors.border)
                        ) {
                            Text(
                                text = "Cancel",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = bodyFont
                            )
                        }

                        // Only calls onDurationSelected; this button does not call
                        // onDismissRequest, so closing the dialog after Continue is up to the
                        // caller.
                        Button(
                            onClick = { onDurationSelected(selectedDuration) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.accent
                            )
                        ) {
                            Text(
                                text = "Continue",
                                color = LocalCalendarColors.current.onAccent,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = bodyFont
                            )
                        }
                    }
                }
            }
        }
    }
    }
}

/**
 * Durations screen content: a readout pill, two [RollingColumn]s (hours / minutes) separated by a
 * colon, and a day-offset picker unless `dayOffsetMode` is DONT_ALLOW_DAYS.
 *
 * @param initialDuration Initial duration value
 * @param onDurationChanged Called when duration changes
 * @param maxDuration Maximum allowed duration (optional)
 * @param dayOffsetMode Day-offset display mode (DONT_ALLOW_DAYS = hidden)
 */
@Composable
fun DurationPicker(
    initialDuration: Duration = Duration(hours = 1, minutes = 30),
    onDurationChanged: (Duration) -> Unit = {},
    maxDuration: Duration = Duration.maxDuration(),
    modifier: Modifier = Modifier,
    dayOffsetMode: DayOffsetMode = DayOffsetMode.ALLOW_BOTH_DAYS
) {
    // The maximum is split into whole hours and leftover minutes. For example, 4350 total minutes
    // gives maxHours 72 and maxMinutes 30.
    val maxTotalMinutes = maxDuration.toTotalMinutes()
    val maxHours = maxTotalMinutes / 60
    val maxMinutes = maxTotalMinutes % 60
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Caps the starting value at maxHours:59 by comparing total minutes, and recomputes whenever
    // initialDuration or the maximum changes.
    val normalizedInitialDuration = remember(initialDuration, maxHours) {
        coerceToMaxHours(initialDuration, maxHours)
    }
    // Keyed on the normalised value, so a new starting duration replaces the working selection
    // while ordinary recompositions keep it.
    var selectedDuration by remember(normalizedInitialDuration) {
        mutableStateOf(normalizedInitialDuration)
    }
    val dayOffset = selectedDuration.days
    // Hour labels run from "0" to the largest hour still allowed on this day offset. With maxHours
    // 30, offset 0 gives 0..23 (24 items) and offset 1 gives 0..6.
    val hourItems = remember(dayOffset, maxHours) {
        val maxHour = maxSelectableHour(dayOffset = dayOffset, maxHours = maxHours)
        (0..maxHour).map { hour -> hour.toString() }
    }
    val hours = selectedDuration.hours
    val minutes = selectedDuration.minutes
    // Also keyed on the current hour, because only the last allowed hour is capped. With maxHours
    // 1 and maxMinutes 30 at offset 0, hour 1 gives 00..30 and hour 0 gives 00..59.
    val minuteItems = remember(dayOffset, hours, maxHours, maxMinutes) {
        val maxMin = maxSelectableMinute(dayOffset = dayOffset, hour = hours, maxHours = maxHours, maxMinutes = maxMinutes)
        (0..maxMin).map { min -> min.toString().padStart(2, '0') }
    }

    // Labels start at 0, so the reported index is the hour itself. Because selectedDuration is a
    // delegated state property, the lambda reads its latest value when it runs, not the value from
    // composition time.
    val onHourSelected = { index: Int ->
        updateSelectedDuration(
            updatedDuration = selectedDuration.copy(hours = index),
            onDurationChanged = onDurationChanged,
            onDurationUpdated = { updated -> selectedDuration = updated }
        )
    }

    // Same as hours: the index equals the minute value, and days and hours come from the current
    // state.
    val onMinuteSelected = { index: Int ->
        updateSelectedDuration(
            updatedDuration = selectedDuration.copy(minutes = index),
            onDurationChanged = onDurationChanged,
            onDurationUpdated = { updated -> selectedDuration = updated }
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Readout, framed with a thin border.
        Box(
            modifier = Modifier
                .background(colors.surface2, RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Shows Duration's own string form, so the readout changes with every reported
            // selection.
            Text(
                text = selectedDuration.toString(),
                color = colors.accent,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont
            )
        }

        // When a new day offset or hour shortens a list, the current hour or minute is clamped
        // into it. The column's sync effect then snaps to that index and reports it back, which
        // brings selectedDuration within range. An empty minute list falls back to index 0.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: hours
            RollingColumn(
                items = hourItems,
                initialSelectedIndex = hours.coerceIn(0, hourItems.lastIndex),
                onSelectionChanged = onHourSelected,
                modifier = Modifier.weight(1f).fillMaxHeight()
            )

            Text(
                text = ":",
                color = colors.accent,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont
            )

            // Right: minutes
            RollingColumn(
                items = minuteItems,
                initialSelectedIndex = if (minuteItems.isNotEmpty()) minutes.coerceIn(0, minuteItems.lastIndex) else 0,
                onSelectionChanged = onMinuteSelected,
                modifier = Modifier.weight(1f).fillMaxHeight()
            )
        }

        // Calculate maxDayOffset dynamically based on maxDuration
        // If maxDuration is 3 days, allow offsets up to 3 (4 total days)
        val calculatedMaxOffset = (maxDuration.toTotalMinutes().toDouble() / (24 * 60)).let { 
            // Flooring means a partial day adds no offset: 2879 minutes gives 1.999, which becomes
            // 1, while 2880 gives 2.
            kotlin.math.floor(it).toInt() 
        }
        // Runs on every recomposition of this Column, not only when maxDuration changes.
        Logger.debug(LogTags.DURATION_PICKER, "Calculated maxDayOffset: $calculatedMaxOffset based on maxDuration: $maxDuration")
        
        // Day offset controls
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            // Only the lower bound is enforced here. The upper bound is given to DayOffsetPicker
            // as maxDayOffset. A new offset changes selectedDuration.days, which rebuilds both
            // label lists.
            val onDayOffsetChanged = { newOffset: Int ->
                val safeOffset = newOffset.coerceAtLeast(0)
                val updated = selectedDuration.copy(days = safeOffset)
                updateSelectedDuration(
                    updatedDuration = updated,
                    onDurationChanged = onDurationChanged,
                    onDurationUpdated = { selectedDuration = it }
                )
            }

            // dayOffset comes from selectedDuration.days, so the picker always shows the committed
            // offset.
            DayOffsetPicker(
                dayOffset = dayOffset,
                maxDayOffset = calculatedMaxOffset,
                dayOffsetMode = dayOffsetMode,
                onDayOffsetChange = onDayOffsetChanged
            )
        }
    }
}

/**
 * A vertically rolling list.
 *
 * @param items List of items to display
 * @param initialSelectedIndex Initially selected index
 * @param onSelectionChanged Callback when the selected index changes
 */
@Composable
fun RollingColumn(
    items: List<String>,
    initialSelectedIndex: Int = 0,
    onSelectionChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    
    // Constants
    val itemHeightDp = 40.dp
    // Items are spaced exactly one itemHeightPx apart, so offset divided by this value gives the
    // index.
    val itemHeightPx = with(density) { itemHeightDp.toPx() }
    
    // Offset is negative when selected index is > 0
    // Initial offset to center the initial index
    val scrollOffset = remember { Animatable(initialSelectedIndex * -itemHeightPx) }
    // Set to true on finger down and cleared only after the fling settles. It is a key of the sync
    // effect below, so each change reruns that effect.
    var isDragging by remember { mutableStateOf(false) }

    // React to external initialSelectedIndex changes (e.g. maxHour changes)
    // Only sync if not currently dragging
    LaunchedEffect(initialSelectedIndex, itemHeightPx, items.size, isDragging) {
        // Snapping here during a drag or its fling would fight the finger or cancel the fling.
        // Because isDragging is a key, the effect reruns once the fling has settled and realigns to
        // initialSelectedIndex if the two differ.
        if (isDragging) return@LaunchedEffect
        // Clamps the target into the list and snaps only when the position differs. For example,
        // index 30 with 24 items ends on the last item.
        syncScrollOffset(scrollOffset, initialSelectedIndex, itemHeightPx, items.size)
    }

    // Track selected index based on scroll offset
    LaunchedEffect(scrollOffset, itemHeightPx, items.size) {
        // Because items.size is a key, any change in item count restarts this flow. The restarted
        // flow emits the current index at once, even if the index did not move, so the parent
        // hears about the clamped value. Between restarts, distinctUntilChanged reports only real
        // index changes during drags and flings.
        snapshotFlow { calculateSelectedIndex(scrollOffset.value, itemHeightPx, items.size) }
            .filter { index -> index < items.size }
            .distinctUntilChanged()
            .collect { index ->
                onSelectionChanged(index)
            }
    }

    // With zero or one item there is no gesture, and the column stays wherever the sync effect
    // puts it.
    val dragModifier = if (items.size > 1) {
        // Only allow dragging when there's more than one item
        buildDragScrollModifier(items.size, itemHeightPx, scrollOffset, coroutineScope) { isDragging = it }
    } else {
        Modifier
    }

    // The drag modifier sits on the framed outer Box, so a drag anywhere in the column scrolls it.
    Box(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .then(dragModifier),
        contentAlignment = Alignment.Center
    ) {
        // Render items
        // All items are rendered and clipped to the column.
        Box(
            modifier = Modifier.fillMaxSize().graphicsLayer { clip = true },
            contentAlignment = Alignment.TopStart
        ) {
             // Every item is centred, so an offset of 0 puts item 0 on the centre line. With
             // itemHeightPx 100 and offset -120, item 1 sits at -20 (distance 0.2, bold) and item
             // 2 sits at 80 (distance 0.8, muted).
             items.forEachIndexed { index, item ->
                val itemY = scrollOffset.value + (index * itemHeightPx)
                // Distance from center (0 is center)
                val distanceFromCenter = kotlin.math.abs(itemY) / itemHeightPx
                RollingColumnItem(
                    item = item,
                    itemY = itemY,
                    distanceFromCenter = distanceFromCenter,
                    itemHeightDp = itemHeightDp,
                    colors = colors,
                    bodyFont = bodyFont
                )
             }
        }
        
        // Selection indicator center line (Accent tinted)
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemHeightDp)
                .background(colors.accent.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                .border(1.dp, colors.accent.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
        )
    }
}

/**
 * Every item is laid out at the centre and moved only by translationY in its graphics layer. Text
 * colour changes to muted from distance 0.7, and weight drops to Medium from 0.5.
 */
@Composable
private fun BoxScope.RollingColumnItem(
    item: String,
    itemY: Float,
    distanceFromCenter: Float,
    itemHeightDp: Dp,
    colors: CalendarColors,
    bodyFont: FontFamily
) {
    val rollingItemModifier = Modifier
        .fillMaxWidth()
        .height(itemHeightDp)
        .align(Alignment.Center)

    Box(
        modifier = rollingItemModifier
            .graphicsLayer {
                translationY = itemY
                alpha = calculateItemAlpha(distanceFromCenter)
                scaleX = calculateItemScale(distanceFromCenter)
                scaleY = calculateItemScale(distanceFromCenter)
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = item,
            color = if (distanceFromCenter < 0.7f) colors.text else colors.muted,
            fontSize = 20.sp,
            fontWeight = if (distanceFromCenter < 0.5f) FontWeight.Bold else FontWeight.Medium,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Full opacity within half an item of the centre, then a linear fade, so distance 1.0 gives 0.65.
 * Beyond 1.5 items the value is fixed at 0.45.
 */
private fun calculateItemAlpha(distanceFromCenter: Float): Float {
    return when {
        distanceFromCenter < 0.5f -> 1f
        distanceFromCenter < 1.5f -> 1f - (distanceFromCenter - 0.5f) * 0.7f
        else -> 0.45f
    }
}

/**
 * Shrinks linearly between 0.5 and 1.5 items, so distance 1.0 gives 0.925. The fade reaches 0.85
 * at 1.5, which is where the constant takes over.
 */
private fun calculateItemScale(distanceFromCenter: Float): Float {
    return when {
        distanceFromCenter < 0.5f -> 1f
        distanceFromCenter < 1.5f -> 1f - (distanceFromCenter - 0.5f) * 0.15f
        else -> 0.85f
    }
}

/** Drag-to-scroll gesture handling for [RollingColumn], ending with a momentum fling. */
private fun buildDragScrollModifier(
    itemCount: Int,
    itemHeightPx: Float,
    scrollOffset: Animatable<Float, *>,
    coroutineScope: CoroutineScope,
    onDraggingChanged: (Boolean) -> Unit
): Modifier {
    // Keyed on itemCount and itemHeightPx, so the gesture block restarts with new clamp bounds
    // when the list length or density changes.
    return Modifier.pointerInput(itemCount, itemHeightPx) {
        awaitEachGesture {
            val down = awaitFirstDown()

            // Notify touch interception so parent scrollable stops
            down.consume()

            // Stops the sync effect from snapping while the finger moves.
            onDraggingChanged(true)
            val velocityTracker = VelocityTracker()

            // Drag loop
            do {
                val event = awaitPointerEvent()
                // Follows only the first pointer. If that pointer is no longer in the event, the
                // drag ends as if it were lifted.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break

                if (change.pressed) {
                    val delta = change.positionChange()
                    // Manually update Animatable
                    coroutineScope.launch {
                        // Reads the offset inside the coroutine and clamps it so item 0 cannot go
                        // below centre and the last item cannot go above it. With 5 items of 100
                        // px the range is -400..0. Because snapTo stops any running animation, a
                        // new drag cuts off an earlier fling.
                        val newValue = (scrollOffset.value + delta.y).coerceIn(
                            -(itemCount - 1) * itemHeightPx,
                            0f
                        )
                        scrollOffset.snapTo(newValue)
                    }
                    // Samples positions with their uptimes so the release velocity, in pixels per
                    // second, can be computed after the loop.
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    change.consume()
                } else {
                    break // Pointer up
                }
            } while (true)

            // Calculate fling velocity
            val velocity = velocityTracker.calculateVelocity().y

            // A downward velocity is positive and raises the offset toward earlier items. If a
            // later drag cancels this fling, this coroutine ends in cancellation and skips the
            // line that clears the flag; the later gesture's own fling clears it instead.
            coroutineScope.launch {
                applyMomentumScroll(scrollOffset, velocity, itemHeightPx, itemCount)
                // Cleared only once the fling has settled, so the sync effect does not snap over
                // it as the selected index changes on the way.
                onDraggingChanged(false)
            }
        }
    }
}

/**
 * Rounds the offset to the nearest item and clamps it to the list. With 100 px items, -130 gives 1
 * and -150 gives 2, because roundToInt rounds halves up. An empty list gives 0.
 */
private fun calculateSelectedIndex(
    scrollOffsetValue: Float,
    itemHeightPx: Float,
    itemCount: Int
): Int {
    if (itemCount <= 0) return 0
    val rawIndex = (-scrollOffsetValue / itemHeightPx).roundToInt()
    return rawIndex.coerceIn(0, itemCount - 1)
}

/**
 * Snapping only when the value differs avoids a needless snapTo, which would cancel any animation
 * in progress.
 */
private suspend fun syncScrollOffset(
    scrollOffset: Animatable<Float, *>,
    initialSelectedIndex: Int,
    itemHeightPx: Float,
    itemCount: Int
) {
    if (itemCount == 0) return
    val targetOffset = -initialSelectedIndex * itemHeightPx
    val maxScroll = 0f
    val minScroll = -(itemCount - 1) * itemHeightPx
    val newTarget = targetOffset.coerceIn(minScroll, maxScroll)
    if (scrollOffset.value != newTarget) {
        scrollOffset.snapTo(newTarget)
    }
}

/**
 * Zero or one item resets to 0. A release slower than 0.5 px/s springs straight to the nearest
 * item. Otherwise the offset decays with half the default friction and stops at the list bounds.
 */
internal suspend fun applyMomentumScroll(
    scrollOffset: Animatable<Float, *>,
    velocity: Float,
    itemHeightPx: Float,
    itemCount: Int
) {
    if (itemCount <= 1) {
        scrollOffset.snapTo(0f)
        return
    } else if (kotlin.math.abs(velocity) < 0.5f) {
        snapToNearestItem(scrollOffset, itemHeightPx, itemCount)
        return
    }

    val maxScroll = 0f
    val minScroll = -(itemCount - 1) * itemHeightPx
    
    // Configure bounds for decay
    scrollOffset.updateBounds(minScroll, maxScroll)
    
    // Momentum using decay
    try {
        scrollOffset.animateDecay(
            initialVelocity = velocity,
            animationSpec = exponentialDecay(frictionMultiplier = 0.5f)
        )
    } finally {
        // Reset bounds after animation for spring, also when a new drag cuts the fling short
        scrollOffset.updateBounds(null, null)
    }

    // The decay ends between items or at a bound, so a spring settles it on a whole item. That
    // final offset is what the index flow reports.
    snapToNearestItem(scrollOffset, itemHeightPx, itemCount)
}

/**
 * Damping 0.7 lets the spring overshoot slightly before it rests. For example, offset -260 with
 * 100 px items rounds to index 3 and springs to -300.
 */
private suspend fun snapToNearestItem(
    scrollOffset: Animatable<Float, *>,
    itemHeightPx: Float,
    itemCount: Int
) {
    if (itemCount <= 0) return
    val currentIndex = calculateSelectedIndex(scrollOffset.value, itemHeightPx, itemCount)
    val targetOffset = -currentIndex * itemHeightPx
    scrollOffset.animateTo(targetOffset, spring(dampingRatio = 0.7f, stiffness = 300f))
}

/**
 * The limit includes the 59 minutes of the last hour. With maxHours 1 the limit is 119 minutes, so
 * 2:10 becomes 1:59. The capped result is built from hours and minutes only.
 */
private fun coerceToMaxHours(duration: Duration, maxHours: Int): Duration {
    val maxTotalMinutes = maxHours * 60 + 59
    return if (duration.toTotalMinutes() > maxTotalMinutes) {
        Duration(hours = maxHours, minutes = 59)
    } else {
        duration
    }
}

/**
 * Takes the hours already used by whole days off the maximum and keeps the result inside one day.
 * A negative remainder gives 0, which leaves the single label "0".
 */
private fun maxSelectableHour(dayOffset: Int, maxHours: Int): Int {
    val dayOffsetHours = dayOffset * HOURS_PER_DAY
    val remainingHours = maxHours - dayOffsetHours
    return remainingHours.coerceIn(0, 23)
}

/**
 * When the chosen hour uses up the remaining hours, the minute list stops at maxMinutes; any
 * earlier hour offers all 60 minutes.
 */
private fun maxSelectableMinute(dayOffset: Int, hour: Int, maxHours: Int, maxMinutes: Int): Int {
    val dayOffsetHours = dayOffset * HOURS_PER_DAY
    val remainingHours = maxHours - dayOffsetHours - hour
    return if (remainingHours <= 0) maxMinutes else 59
}

/**
 * Writes local state before telling the parent, so both hold the same value after each change.
 */
private fun updateSelectedDuration(
    updatedDuration: Duration,
    onDurationChanged: (Duration) -> Unit,
    onDurationUpdated: (Duration) -> Unit
) {
    onDurationUpdated(updatedDuration)
    onDurationChanged(updatedDuration)
}

/**
 * The dialog reads LocalCalendarColors, so the preview supplies the light palette explicitly.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun DurationPickerDialog_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(modifier = Modifier.padding(16.dp)) {
            DurationPickerDialog(
                initialDuration = Duration(hours = 2, minutes = 30),
                onDismissRequest = {},
                onDurationSelected = {},
                maxDuration = Duration.maxDuration()
            )
        }
    }
}
