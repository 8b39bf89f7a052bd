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
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.AlertAction
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Late mode applies only when late.clock is non-null. A LateRing with a null clock still gets the
 * normal bell, and its onMute and onDismiss are still wired in.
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
    // Only the defer sheet reads this time; the loop below keeps its choices measured from the
    // current moment rather than from first composition.
    var now by remember { mutableStateOf(Clock.System.now()) }
    // These use remember, not rememberSaveable, so a configuration change closes the sheet and
    // clears the mute state.
    var showDeferSheet by remember { mutableStateOf(false) }
    var confirmation by remember { mutableStateOf<String?>(null) }
    var slideResetKey by remember { mutableIntStateOf(0) }
    var muted by remember { mutableStateOf(false) }
    // Refreshes the current time once a second.
    LaunchedEffect(Unit) {
        // LaunchedEffect cancels this loop at its delay when the screen leaves composition, so the
        // endless loop ends with the screen.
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
        val sheetGap = 8.dp
        // With the sheet open, the offset is the sheet height (76% of maxHeight) plus the gap,
        // pointing upward. For example, maxHeight 800dp gives -(608dp + 8dp) = -616dp, converted
        // to px.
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
        // If the drag intent sets no compact width, the extra controls are always shown. With
        // 140dp, a 360dp-wide screen shows them and a 120dp screen falls back to compact.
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
                // The mute reveal only works outside late mode, and only when at least one mute
                // callback exists.
                val showMuteToggle = late?.clock == null &&
                    (onMute != null || late?.onMute != null)
                val bellModifier = Modifier
                    .size(maxWidth * bellSizeFraction)
                    .bellDropReveal(enabled = showMuteToggle) {
                        // Both callbacks can fire on one reveal: the screen's onMute first, then
                        // the late ring's.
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
                // bellModifier is attached only to the bell. When the third-party icon is shown,
                // the drop reveal and mute toggle are absent.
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
                            fontFamily = InterFamily,
                            fontWeight = FontWeight.Medium,
                            fontSize = TextUnit(28.0f, TextUnitType.Sp),
                            lineHeight = TextUnit(32.0f, TextUnitType.Sp),
                            textAlign = TextAlign.Center,
                        ),
                        color = calendarColors.white100,
                    )
                    val latePhrase = late?.phrase
                    if (late?.clock != null && latePhrase != null) {
                        Text(
                            text = latePhrase,
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                fontFamily = InterFamily,
                                fontWeight = FontWeight.Normal,
                                fontSize = TextUnit(16.0f, TextUnitType.Sp),
                                lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                            ),
                            color = calendarColors.white70,
                        )
                    }
                    // Null parts are dropped before joining, so "Health" and null give "Health"
                    // with no separator. If nothing remains, the line is hidden.
                    val detailLine = listOfNotNull(
                        category,
                        scheduleDescription,
                    ).joinToString(" · ").takeIf { it.isNotBlank() }
                    if (detailLine != null) {
                        Text(
                            text = detailLine,
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                fontFamily = InterFamily,
                                fontWeight = FontWeight.Normal,
                                fontSize = TextUnit(16.0f, TextUnitType.Sp),
                                lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                            ),
                            color = calendarColors.white70,
                        )
                    }
                }
            }
            actionChipRow(
                action = action,
                late = late?.clock != null,
                onAction = onAction,
                compact = !hasSecondaryAlarmControls,
            )
            // A polite live region lets screen readers announce a new confirmation without cutting
            // off current speech.
            confirmation?.let { text ->
                Text(
                    text = text,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontFamily = InterFamily,
                        fontWeight = FontWeight.Normal,
                        fontSize = TextUnit(16.0f, TextUnitType.Sp),
                        lineHeight = TextUnit(22.0f, TextUnitType.Sp),
                    ),
                    color = calendarColors.white70,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            SlideToControl(
                late = late,
                resetKey = slideResetKey,
                onComplete = onComplete,
                onDefer = onDefer,
                onRemindMeLater = onRemindMeLater,
                onExpandedDeferClicked = { showDeferSheet = true },
            )
        }
        // This is placed after the Column in the same box, so it draws over it and gets touches
        // first. onLateDismiss is null when there is no LateRing.
        ReminderAlarmGesture(
            dragIntent = dragIntent,
            density = LocalDensity.current,
            onDefer = onDefer,
            onRemindMeLater = onRemindMeLater,
            onMute = onMute,
            onLateDismiss = late?.onDismiss,
        )
        // The sheet is drawn last, above the gesture layer. Dismissing it only hides it; a
        // deferral goes out only through onSelect.
        if (showDeferSheet) {
            ReminderDeferSheet(
                now = now,
                onDismiss = { showDeferSheet = false },
                onSelect = { until -> onDefer(until) },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
