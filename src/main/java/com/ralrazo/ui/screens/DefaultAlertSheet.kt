package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.help.helpTopic
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize

import kotlinx.datetime.LocalTime

// ── The composed alert, phrased over a generic example ──────────────────────────────────
//
// A default alert has no single event, so the live example reads as a generic template
// the user is configuring — "Rings 5m before each event starts." — over an example event.

const val EXAMPLE_EVENT_NAME = "Your Event"

/** A mid-morning example start the relative anchors hang off. */
private val EXAMPLE_START = LocalTime(10, 0)

/** A 1-hour example span, so an end-relative mode has an end to preview against. */
private val EXAMPLE_DURATION = Duration(1)

/** The modal heading, per scope. */
val DefaultAlertScope.heading: String
    get() = when (this) {
        DefaultAlertScope.TimedEvents -> "Every Timed Event"
        DefaultAlertScope.AllDayEvents -> "Every All-Day Event"
        DefaultAlertScope.EveryEvent -> "Every Event"
    }

/**
 * True when this scope's alert should be set at an exact time only. Every scope except
 * [DefaultAlertScope.TimedEvents] is time-only.
 */
val DefaultAlertScope.setTimeOnly: Boolean
    get() = this != DefaultAlertScope.TimedEvents

// ── Conversions ─────────────────────────────────────────────────────────────────────────

/**
 * The starting editor state for creating a new default of [scope], with a preset title
 * and time per scope. The sheet then lets the user retime it.
 */
fun newDefaultAlertState(scope: DefaultAlertScope): AddAlertUiState {
    val (title, defaultTime) = when (scope) {
        // Timed events default to 18:00 the day before; all-day events to 08:00 on the day;
        // every-event shares the timed default.
        DefaultAlertScope.TimedEvents -> "%t %tml" to TimeWithDays(LocalTime(18, 0), daysOffset = -1)
        DefaultAlertScope.AllDayEvents -> "%t today" to TimeWithDays(LocalTime(8, 0), daysOffset = 0)
        DefaultAlertScope.EveryEvent -> "%t tomorrow" to TimeWithDays(LocalTime(18, 0), daysOffset = -1)
    }
    // The relative mode and 1-unit duration only survive for timed events, because withScope
    // switches the time-only scopes to exact-time.
    return AddAlertUiState(
        alertName = title,
        eventName = EXAMPLE_EVENT_NAME,
        kind = AlarmKind.Notification,
        triggerMode = TriggerMode.RelativeToEvent,
        exactTime = defaultTime,
        relativeWhen = RelativeWhen.Before,
        relativeDuration = Duration(1),
    ).withScope(scope)
}

/**
 * A default alert as editor state over the example event ([EXAMPLE_EVENT_NAME],
 * [EXAMPLE_START], [EXAMPLE_DURATION]), with its scope applied via [withScope].
 */
fun DefaultAlert.toUiState(): AddAlertUiState =
    alert.toUiState(
        eventName = EXAMPLE_EVENT_NAME,
        existingAlarms = AddAlertUiState(eventName = "").existingAlarms,
        eventDuration = EXAMPLE_DURATION,
        eventStart = EXAMPLE_START,
    ).withScope(scope)

/**
 * Returns this state with [scope] selected.
 *
 * The time-only scopes force exact-time, so a stored relative mode does not carry into the
 * saved row. The example start is seeded for every scope except
 * [DefaultAlertScope.AllDayEvents], which has no start time; the example duration is
 * always seeded.
 */
fun AddAlertUiState.withScope(scope: DefaultAlertScope): AddAlertUiState = copy(
    defaultScope = scope,
    triggerMode = if (scope.setTimeOnly) TriggerMode.ExactTime else triggerMode,
    eventStartTime = if (scope == DefaultAlertScope.AllDayEvents) null else EXAMPLE_START,
    eventDuration = EXAMPLE_DURATION,
)

/**
 * Snapshots this state as a [DefaultAlert]. A state without a scope falls back to timed
 * events.
 */
fun AddAlertUiState.toDefaultAlert(): DefaultAlert =
    DefaultAlert(alert = toEventNotification(), scope = defaultScope ?: DefaultAlertScope.TimedEvents)

/**
 * The "applies to" scope selector inside the add/edit sheet. Switching the scope re-runs
 * [withScope]. Rendered only when this state carries a scope.
 */
@Composable
fun AppliesToSection(state: AddAlertUiState, onStateChange: (AddAlertUiState) -> Unit) {
    // Without a scope this is an event's own alert, so the selector is not shown at all.
    val scope = state.defaultScope ?: return
    val options = DefaultAlertScope.entries
    LabeledField("APPLIES TO", Modifier.helpTopic("alert.applies-to")) {
        // The labels must stay in the same order as DefaultAlertScope.entries, because
        // selectedIndex and onSelect both index into entries.
        SegmentedPill(
            options = listOf("Timed Events", "All-Day Events", "Every Event"),
            selectedIndex = options.indexOf(scope),
            onSelectionChange = remember(onStateChange, state, options) {
                { index -> onStateChange(state.withScope(options[index])) }
            },
            modifier = Modifier.fillMaxWidth(),
            size = SegmentedPillSize.Compact,
        )
    }
}

// ── The live composed sentence ──────────────────────────────────────────────────────────

/**
 * The result of the rule: "Rings 5m before each event starts." — with the when-phrase
 * ([defaultWhenText]) in bold, phrased as a rule over every matching event.
 */
@Composable
fun DefaultRingsLine(state: AddAlertUiState) {
    val colors = localCalendarColors.current
    val body = buildAnnotatedString {
        append("Rings ")
        withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.Bold)) {
            append(defaultWhenText(state))
        }
        // An exact-time alert names no start or end, e.g. "Rings at 18:00 the day before each
        // event."
        val subject = if (state.anchor == AlertAnchor.SetTime) {
            ""
        } else {
            when (state.anchor) {
                // Any anchor other than the two start anchors reads as end-relative.
                AlertAnchor.BeforeStart, AlertAnchor.AfterStart -> " starts"
                else -> " ends"
            }
        }
        append(" each event$subject.")
    }
    Text(
        text = body,
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = localBodyFontFamily.current,
        lineHeight = 18.sp,
    )
}

/** The phrase fusing the pill selections, rule-shaped (no event time is known here). */
private fun defaultWhenText(state: AddAlertUiState): String {
    if (state.anchor == AlertAnchor.SetTime) {
        val twd = state.exactTime
        // Hour and minute are zero-padded to two digits, so 8:05 renders as "08:05".
        val time = "${twd.time.hour.toString().padStart(2, '0')}:${twd.time.minute.toString().padStart(2, '0')}"
        // Offsets of -1, 0 and 1 have word forms; any other offset is counted, e.g. -3 gives "3
        // days before" and 2 gives "2 days after".
        val day = when (twd.daysOffset) {
            -1 -> "the day before"
            0 -> "on the day of"
            1 -> "the day after"
            else -> if (twd.daysOffset < 0) "${-twd.daysOffset} days before" else "${twd.daysOffset} days after"
        }
        return "at $time $day"
    }
    val offset = state.relativeDuration.toString()
    return when (state.anchor) {
        // Only the two before anchors read "before"; every other relative anchor reads "after".
        AlertAnchor.BeforeStart, AlertAnchor.BeforeEnd -> "$offset before"
        else -> "$offset after"
    }
}
