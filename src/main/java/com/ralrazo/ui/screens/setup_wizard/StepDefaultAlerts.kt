/*
 * Builds the setup-wizard step where the user picks which default alerts every new event gets. A
 * fixed catalogue, SETUP_ALERT_OPTIONS, plus any user-created options feeds StepDefaultAlerts,
 * which draws a sample timeline strip and one selectable card per option. The caller owns the set
 * of selected alert ids and the single open-preview id, and updates both from the onToggle and
 * onTogglePreview callbacks. initialSetupSelection seeds that set from the stored
 * AppEventDefaults, and withSetupChoice writes the chosen set back. Timing helpers place each
 * alert against a sample 10:00–10:40 appointment, and preview composables draw mock notification
 * cards and a ringing phone screen.
 */
package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.AlertMode
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.NotificationTriggerType
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.AlertStrip
import com.ralrazo.ui.screens.StripMarker
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Timer
import com.ralrazo.alarm.template.AlertTemplateRenderer
import com.ralrazo.ui.screens.buildAlertPreviewContext
import com.ralrazo.ui.screens.toUiState
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import com.ralrazo.alarm.AlarmRingingScreen

/**
 * The alert options offered by the setup wizard. The built-in countdown is among them, not
 * added by hand.
 */
val SETUP_ALERT_OPTIONS: List<SetupAlertOption> = listOf(
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-day-before", "%t tomorrow", TimeWithDays(LocalTime(18, 0), -1)),
            scope = DefaultAlertScope.EveryEvent,
        ),
        title = "The Day Before, 18:00",
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-hour-before", "%t %tml", before = 60),
            scope = DefaultAlertScope.TimedEvents,
        ),
        title = "1 Hour Before",
    ),
    SetupAlertOption(
        default = AppEventDefaults.builtInCountdown(),
        title = "15 Minute Countdown",
        recommended = true,
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = EventAlert(
                id = "setup-ring",
                title = "%t %tml",
                type = EventAlertType.ALARM,
                triggerType = NotificationTriggerType.BEFORE_EVENT,
                timeOffsetMinutes = Duration(minutes = 10),
                rings = mapOf("phone" to AlertMode.ALARM),
            ),
            scope = DefaultAlertScope.TimedEvents,
        ),
        title = "10 Minutes Before",
    ),
    SetupAlertOption(
        DefaultAlert(
            alert = notification("setup-all-day-morning", "%t today", TimeWithDays(LocalTime(8, 0), 0)),
            scope = DefaultAlertScope.AllDayEvents,
        ),
        title = "08:00 on the Day",
    ),
)

/**
 * Builds a notification alert that only rings the phone, either at an absolute time (`at`) or a
 * number of minutes before the event (`before`). When `before` is null, both the trigger type and
 * the offset stay null, so ringsAt and setupTitle place the alert by its time alone. For example,
 * `before = 60` gives BEFORE_EVENT with a 60-minute Duration and no time.
 */
private fun notification(
    id: String,
    message: String,
    at: TimeWithDays? = null,
    before: Int? = null,
) = EventAlert(
    id = id,
    title = message,
    type = EventAlertType.NOTIFICATION,
    time = at,
    triggerType = before?.let { NotificationTriggerType.BEFORE_EVENT },
    timeOffsetMinutes = before?.let { Duration(minutes = it) },
    rings = mapOf("phone" to AlertMode.NOTIFICATION),
)

/** The option's title, keyed off when it rings. */
fun DefaultAlert.setupTitle(): String {
    // An absolute time takes precedence over any offset. It is turned into minutes since midnight
    // for clockText, so 18:00 becomes 1080 and then "18:00". A day offset outside −1..1 yields the
    // bare clock with no day words.
    alert.time?.let { at ->
        val clock = clockText(at.time.hour * 60 + at.time.minute)
        return when (at.daysOffset) {
            -1 -> "The Day Before, $clock"
            0 -> "$clock on the Day"
            1 -> "The Day After, $clock"
            else -> clock
        }
    }
    // A relative alert's title uses the Duration's own string form. A null trigger type reads "At
    // the Start" whatever the offset holds.
    val minutes = alert.timeOffsetMinutes.toString()
    return when (alert.triggerType) {
        NotificationTriggerType.BEFORE_EVENT -> "$minutes Before"
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "$minutes After the Start"
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "$minutes Before the End"
        NotificationTriggerType.AFTER_EVENT -> "$minutes After"
        null -> "At the Start"
    }
}

/**
 * Pre-checked the first time, afterwards whatever was kept. A user who scraps every default
 * is not offered them again.
 *
 * [suggest] turns the first-time suggestion on or off.
 */
fun initialSetupSelection(current: AppEventDefaults, suggest: Boolean = true): Set<String> {
    // Only the built-in countdown is present, as shipped.
    val untouched = current.alerts.map { it.alert.id } == listOf("app-default-countdown")
    // `untouched` is tested first, so single() only runs when exactly one alert exists and cannot
    // throw. The suggested set is used only while that lone countdown is still enabled. If the
    // user has disabled it, the else branch returns only the enabled ids, which here is an empty
    // set.
    return if (suggest && untouched && current.alerts.single().alert.enabled) {
        // Day-before, the countdown and the all-day morning alert.
        setOf("setup-day-before", "app-default-countdown", "setup-all-day-morning")
    } else {
        // What they had enabled, not merely what existed.
        current.alerts.filter { it.alert.enabled }.map { it.alert.id }.toSet()
    }
}

/**
 * Keeps the selected options out of the catalogue and the custom alerts. Anything the
 * catalogue does not know about is left exactly as it was.
 */
fun AppEventDefaults.withSetupChoice(selected: Set<String>, custom: List<DefaultAlert>): AppEventDefaults {
    // Catalogue options come first, then custom ones, and that order carries into the saved list.
    val offered = SETUP_ALERT_OPTIONS.map { it.default } + custom
    // Any stored alert whose id appears here is treated as owned by the wizard: it is either
    // replaced by the offered definition when selected, or dropped when not.
    val knownIds = offered.map { it.alert.id }.toSet()
    // Example: selected = {"setup-day-before"} and stored alerts [X] with an id unknown to the
    // catalogue give [the day-before option, X]. Unknown alerts are always appended after the
    // chosen ones.
    return copy(alerts = offered.filter { it.alert.id in selected } + alerts.filter { it.alert.id !in knownIds })
}

// ─── What an option looks like, and when it rings ───────────────────────────────────────────

/** What an option looks like. */
private val EventAlert.kindLook: AlertKindLook
    get() = when {
        // The order of these checks matters. An alert that rings the phone as ALARM looks like an
        // Alarm even if its display style is COUNTDOWN.
        modeOn("phone") == AlertMode.ALARM -> AlertKindLook.Alarm
        displayStyle == AlertDisplayStyle.COUNTDOWN -> AlertKindLook.Countdown
        else -> AlertKindLook.Notification
    }

/** Which events it applies to, as plain words. */
private val DefaultAlertScope.scopeWords: String
    get() = when (this) {
        // The `when` is exhaustive, so adding a scope means adding its phrase here.
        DefaultAlertScope.TimedEvents -> "timed events"
        DefaultAlertScope.AllDayEvents -> "all-day events"
        DefaultAlertScope.EveryEvent -> "every event"
    }

// ─── When it rings, against one clock ───────────────────────────────────────────────────────

/** Name of the example appointment. */
private const val EXAMPLE_NAME = "Dentist"

/** Minutes into the visualiser's day — the time the worked example starts. */
private const val EXAMPLE_START = 10 * 60

/** Where the example's 40-minute appointment ends. */
private const val EXAMPLE_END = 10 * 60 + 40

/**
 * Where an alert rings on the example appointment's day, in minutes. Relative times are
 * measured against the example appointment; an absolute time is placed on its own.
 */
private fun ringsAt(alert: EventAlert): Int {
    // An absolute time is counted from the start of the example day, and each day of offset shifts
    // it by 1440. For example, 18:00 the day before gives 1080 − 1440 = −360, which lands before
    // the strip's day.
    alert.time?.let { return it.time.hour * 60 + it.time.minute + it.daysOffset * 24 * 60 }
    // A missing offset counts as zero minutes, so such an alert sits exactly on its reference
    // point.
    val offset = alert.timeOffsetMinutes?.toTotalMinutes() ?: 0
    return when (alert.triggerType) {
        // Worked example: 60 minutes before gives 600 − 60 = 540 (09:00), and 10 minutes before
        // the end gives 640 − 10 = 630 (10:30).
        NotificationTriggerType.BEFORE_EVENT -> EXAMPLE_START - offset
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> EXAMPLE_START + offset
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> EXAMPLE_END - offset
        NotificationTriggerType.AFTER_EVENT -> EXAMPLE_END + offset
        // With no trigger type, the alert is placed at the example's start, matching the "at the
        // start" label.
        null -> EXAMPLE_START
    }
}

/** Short text for when an alert rings. */
private fun offLabel(alert: EventAlert): String {
    // Works like setupTitle but in lower case for the strip. A day offset beyond ±1 is shown with
    // a "d" suffix, so 08:00 two days later reads "08:00 2d".
    alert.time?.let { time ->
        val clock = clockText(time.time.hour * 60 + time.time.minute)
        return when (time.daysOffset) {
            -1 -> "$clock the day before"
            0 -> clock
            1 -> "$clock the day after"
            else -> "$clock ${time.daysOffset}d"
        }
    }
    // Relative labels interpolate the Duration directly, so its toString decides how the amount
    // reads.
    val minutes = alert.timeOffsetMinutes
    return when (alert.triggerType) {
        NotificationTriggerType.BEFORE_EVENT -> "$minutes before"
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "$minutes after the start"
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "$minutes before the end"
        NotificationTriggerType.AFTER_EVENT -> "$minutes after"
        null -> "at the start"
    }
}

/** Today's wall-clock on the device's clock, as an `Instant` the visualiser can place. */
private fun todayAt(minute: Int): Instant {
    // The date is always today in the system zone. minute.mod wraps the value, so −360 becomes
    // 18:00 today rather than 18:00 yesterday.
    val zone = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(zone).date
    val clock = LocalTime(minute.mod(24 * 60) / 60, minute.mod(60))
    // toInstant resolves the local date-time using the system zone's rules.
    return LocalDateTime(today, clock).toInstant(zone)
}

/**
 * mod keeps the value within 0..1439 for negative or overflowing input: 605 gives "10:05", −360
 * gives "18:00", and 1500 gives "01:00".
 */
private fun clockText(minute: Int): String {
    // Kotlin's mod, unlike %, never returns a negative value here, so the later `%` and `/` both
    // work on a non-negative number.
    val wrapped = minute.mod(24 * 60)
    return "${(wrapped / 60).toString().padStart(2, '0')}:${(wrapped % 60).toString().padStart(2, '0')}"
}

/**
 * A stateless step. Each card's selection and preview state are derived from the caller's
 * `selected` set and `openPreview` id, keyed on alert ids, so two options sharing an id would
 * select and open together.
 */
@Composable
fun StepDefaultAlerts(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    selected: Set<String>,
    /** User-created alerts, rendered and toggled alongside the built-in
     *  [SETUP_ALERT_OPTIONS]. */
    custom: List<SetupAlertOption>,
    openPreview: String?,
    onToggle: (String) -> Unit,
    onTogglePreview: (String) -> Unit,
    onCreate: () -> Unit,
    onContinue: () -> Unit,
    inlineButtons: Boolean = true,
    /** Scroll state of the page column; a fresh one when not passed in. */
    scrollState: ScrollState = rememberScrollState(),
    subtitle: String = "Every event gets these. You can turn one off for any event later.",
) {
    // Custom options are appended after the catalogue, so their cards appear below the built-in
    // ones.
    val options = SETUP_ALERT_OPTIONS + custom
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepIcon(Res.drawable.bell, colors)
        StepHeading("Overall Default ", "Alerts", "", colors, headerFont)
        StepSubtitle(subtitle, colors, inter)
        Spacer(Modifier.height(16.dp))

        // The selected options whose scope covers the strip, shown as
        // markers on a sample event.
        val onStrip = options.filter { it.default.alert.id in selected && it.default.scope.appliesTo(false) }
        // The strip is left out entirely when no selected option passes the scope filter.
        if (onStrip.isNotEmpty()) {
            // These literals equal EXAMPLE_NAME, EXAMPLE_START and EXAMPLE_END, which ringsAt
            // measures against. Changing one side without the other would draw markers in the
            // wrong place relative to the appointment.
            AlertStrip(
                label = "Dentist",
                startMin = 10 * 60,
                endMin = 10 * 60 + 40,
                markers = onStrip.map {
                    // Each marker takes its position from ringsAt, its look from the alert kind,
                    // and its text from offLabel.
                    StripMarker(
                        minute = ringsAt(it.default.alert),
                        look = it.default.alert.kindLook.marker,
                        offLabel = offLabel(it.default.alert),
                    )
                },
            )
            Spacer(Modifier.height(12.dp))
        }

        // Every option gets a card whether selected or not. Because openPreview holds one id, at
        // most one preview is open at a time.
        for (option in options) {
            val alert = option.default.alert
            AlertOptionRow(option, alert.id in selected, openPreview == alert.id,
                { onToggle(alert.id) }, { onTogglePreview(alert.id) }, colors, inter)
            Spacer(Modifier.height(10.dp))
        }

        // "Create an Alert" button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(onClick = onCreate)
                .padding(13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("+  Create an Alert", color = colors.accent, fontSize = 14.sp,
                fontFamily = inter, fontWeight = FontWeight.Medium)
        }

        // When inlineButtons is false, no Continue button is drawn here, so onContinue is not
        // called from this composable.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter, 16.dp, onClick = onContinue)
        }
        Spacer(Modifier.height(16.dp))
    }
}

// One selectable default-alert option: kind badge, title, summary, selection tick
// and an expandable preview.
@Composable
private fun AlertOptionRow(
    option: SetupAlertOption, selected: Boolean, previewOpen: Boolean,
    onToggle: () -> Unit, onTogglePreview: () -> Unit,
    colors: CalendarColors, inter: FontFamily,
) {
    // The kind is worked out once and shared by the badge and the uppercase kind word below.
    val look = option.default.alert.kindLook
    // Selection drives both the border and background colours, each animated over 200 ms, so
    // toggling fades instead of snapping.
    val borderColor by animateColorAsState(if (selected) colors.accent else colors.border, tween(200), label = "optionBorder")
    val bg by animateColorAsState(if (selected) colors.accentBg else colors.surface, tween(200), label = "optionBg")
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes before the background and border so both follow the rounded shape.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(bg).border(1.dp, borderColor, shape),
    ) {
        // Row header, whole row toggles selection.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindBadge(look, colors)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, which keeps the tick pinned at
            // the right edge.
            Column(Modifier.weight(1f)) {
                // Title line plus an accent-coloured inline recommendation.
                Text(buildAnnotatedString {
                    append(option.title)
                    // Only options built with `recommended = true` get the suffix; in the
                    // catalogue that is just the countdown.
                    if (option.recommended) {
                        withStyle(SpanStyle(color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)) {
                            append("  Recommended")
                        }
                    }
                }, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
                // Kind word plus the words for the alert's scope.
                Text(buildAnnotatedString {
                    // The kind word is in accent for alarms and muted for the other kinds.
                    withStyle(SpanStyle(
                        color = if (look == AlertKindLook.Alarm) colors.accent else colors.muted,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                    )) { append(look.word.uppercase()) }
                    append(" \u00b7 ${option.default.scope.scopeWords}")
                }, modifier = Modifier.padding(top = 2.dp), color = colors.muted, fontSize = 11.5.sp, fontFamily = inter)
                // "Preview" disclosure, only this link opens it, not the selection toggle.
                val previewSrc = remember { MutableInteractionSource() }
                // This inner clickable takes the tap, so touching the Preview link does not also
                // fire the header's selection toggle. `indication = null` removes the ripple from
                // the link.
                Row(
                    Modifier.padding(top = 4.dp).clickable(interactionSource = previewSrc, indication = null, onClick = onTogglePreview),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (previewOpen) "Hide Preview" else "Preview",
                        color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                    // The arrow turns 180° while the preview is open, so it points up.
                    Icon(Icons.Outlined.KeyboardArrowDown, null,
                        Modifier.size(16.dp).rotate(if (previewOpen) 180f else 0f), tint = colors.accent)
                }
            }
            Tick(selected, colors)
        }
        // Inline preview of this option, shown inside the card.
        if (previewOpen) {
            // The preview sits inside the card's Column below the header, so it shares the card's
            // background and border.
            Column(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AlertPreview(option.default, colors, inter)
            }
        }
    }
}

// Small composables that draw the visual markers used in the default alerts step: a coloured
// badge showing the alert kind's icon, and a round tick that is filled when selected.

@Composable
private fun KindBadge(look: AlertKindLook, colors: CalendarColors) {
    // Alarms get a filled accent badge, countdowns an accent outline on the surface colour, and
    // notifications a muted badge on surface2.
    val bg = when (look) {
        AlertKindLook.Notification -> colors.surface2
        AlertKindLook.Countdown -> colors.surface
        AlertKindLook.Alarm -> colors.accent
    }
    val border = if (look == AlertKindLook.Alarm || look == AlertKindLook.Countdown)
        colors.accent else colors.border
    val tint = when (look) {
        AlertKindLook.Notification -> colors.muted
        AlertKindLook.Countdown -> colors.accent
        AlertKindLook.Alarm -> colors.bg
    }
    val icon = when (look) {
        AlertKindLook.Notification -> Icons.Outlined.Notifications
        AlertKindLook.Countdown -> Icons.Outlined.Timer
        AlertKindLook.Alarm -> Icons.Outlined.Alarm
    }
    // Only the alarm badge is a rounded square; the other kinds are circles.
    val shape = if (look == AlertKindLook.Alarm) RoundedCornerShape(12.dp) else CircleShape
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(bg)
            .border(1.5.dp, border, shape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
    }
}

@Composable
private fun Tick(selected: Boolean, colors: CalendarColors) {
    // When selected, the tick is a filled accent circle with a check. When not, it is an empty
    // bordered ring.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(colors.accent)
                else Modifier.border(2.dp, colors.border, CircleShape)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(14.dp), tint = colors.surface)
        }
    }
}

// Preview composables for default alerts and the helpers that build their text.

@Composable
private fun AlertPreview(alert: DefaultAlert, colors: CalendarColors, inter: FontFamily) {
    // Chooses a sample event by scope and a caption and layout by kind. All-day scopes use the
    // birthday sample, and every other scope uses the dentist.
    val eventAlert = alert.alert
    val allDay = alert.scope == DefaultAlertScope.AllDayEvents
    val words = previewWords(alert)
    val name = if (allDay) "Mum's Birthday" else "Dentist"
    // A negative day offset means the alert rings the day before, so the sample event is described
    // as "Tomorrow" from that moment. An alert with no time counts as offset 0.
    val dayBefore = (eventAlert.time?.daysOffset ?: 0) < 0
    val detail = if (allDay) "Today · All day"
    else if (dayBefore) "Tomorrow · 10:00 – 10:40" else "Today · 10:00 – 10:40"
    // Example: the day-before 18:00 option gives ringsAt −360, which clockText turns into "18:00".
    val at = clockText(ringsAt(eventAlert))

    val kind = eventAlert.kindLook
    when (kind) {
        AlertKindLook.Notification -> {
            if (dayBefore) PreviewCaption("The day before, at $at", colors, inter)
            else PreviewCaption("At $at", colors, inter)
            NotificationCardPreview(name, words, detail, clock = null, buttons = false, colors = colors, inter = inter)
        }
        // The countdown card shows a fixed "15:00" clock instead of the rendered words.
        AlertKindLook.Countdown -> {
            PreviewCaption("From $at", colors, inter)
            NotificationCardPreview(name, words = "", detail = "Countdown · $detail", clock = "15:00", buttons = false, colors = colors, inter = inter)
        }
        AlertKindLook.Alarm -> {
            PreviewCaption("At $at, full screen", colors, inter)
            // The name and words are joined and trimmed, so empty words leave just the event name.
            // todayAt places the ring minute on today's date for the clock shown.
            RingingPreview(headline = "$name $words".trim(), eventName = name, at = todayAt(ringsAt(eventAlert)))
            PreviewCaption("Or, while you are using your phone", colors, inter)
            NotificationCardPreview(name, words, "Alarm · $detail", clock = null, buttons = true, colors = colors, inter = inter)
        }
    }
}

/**
 * Returns the alert's rendered title with the sample name removed from the front, so the card does
 * not show the name twice beside its own name line.
 */
private fun previewWords(alert: DefaultAlert): String {
    val title = alert.alert.title
    // A blank title yields an empty string, which the card then skips.
    if (title.isBlank()) return ""
    val name = if (alert.scope == DefaultAlertScope.AllDayEvents) "Mum's Birthday" else "Dentist"
    // Templates are rendered only when the title contains '%'. Plain titles are used as they
    // stand.
    val rendered = if (!title.contains('%')) title else {
        val state = alert.toUiState().copy(eventName = name)
        AlertTemplateRenderer.render(title, buildAlertPreviewContext(state))
    }
    // removePrefix only strips an exact leading match of the name. The following trimStart drops
    // leftover spaces, colons, commas and hyphens, so "Dentist: tomorrow" becomes "tomorrow".
    return rendered.trim().removePrefix(name).trimStart(' ', ':', ',', '-')
}

@Composable
private fun PreviewCaption(text: String, colors: CalendarColors, inter: FontFamily) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        letterSpacing = 1.2.sp,
    )
}

// Mock notification card: app name, title, then a clock or words line, the detail line
// and, optionally, Snooze/Stop buttons.
@Composable
private fun NotificationCardPreview(
        name: String,
        words: String,
        detail: String,
        clock: String?,
        buttons: Boolean,
        colors: CalendarColors,
        inter: FontFamily
) {
    // A mock notification card: an app header row, then the event name, an optional clock or words
    // line, the detail line, and optional buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = null,
                modifier = Modifier.size(14.dp), tint = colors.muted
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Calendite",
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = inter
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name, color = colors.text, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, fontFamily = inter,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // A non-null clock takes precedence over words. With no clock and blank words,
                // only the name and detail lines remain.
                if (clock != null) Text(
                    clock, color = colors.text, fontSize = 30.sp,
                    fontWeight = FontWeight.Medium, fontFamily = inter
                )
                else if (words.isNotBlank()) Text(
                    words, color = colors.text, fontSize = 15.sp, fontFamily = inter,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    detail, color = colors.muted, fontSize = 12.sp, fontFamily = inter,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
            // Stop is drawn in the primary style and Snooze in the secondary one.
            if (buttons) {
                PreviewButton("Snooze", Icons.Outlined.Schedule, false, colors, inter)
                Spacer(Modifier.width(10.dp))
                PreviewButton("Stop", Icons.Outlined.Close, true, colors, inter)
            }
        }
    }
}

@Composable
private fun PreviewButton(
    label: String, icon: ImageVector, primary: Boolean,
    colors: CalendarColors, inter: FontFamily
) {
    // Primary buttons use accentInk content on an accent fill with no border. Others use
    // text-coloured content on surface2 with a border.
    val fg = if (primary) colors.accentInk else colors.text
    Surface(
        shape = RoundedCornerShape(26.dp),
        color = if (primary) colors.accent else colors.surface2,
        border = if (primary) null else BorderStroke(1.dp, colors.border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
            Text(
                label, color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = inter, maxLines = 1, softWrap = false
            )
        }
    }
}

@Composable
private fun RingingPreview(headline: String, eventName: String, at: Instant) {
    // 0.502439 matches 412 ÷ 820, the same proportions as the fixed layout in
    // ringingPreviewContent.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.502439f)
            .clip(RoundedCornerShape(16.dp))
    ) {
        // Colours and fonts come from composition locals rather than parameters, so the preview
        // follows the app's current theme.
        val c = LocalCalendarColors.current
        val inter = LocalBodyFontFamily.current
        val monoFont = LocalMonoFontFamily.current
        val isDark = LocalCalendarThemeMode.current == ThemeColourTransformer.Theme.DARK
        val horizontal = maxWidth < maxHeight
        // In light mode, fixed white, black and gray replace the palette colours for the phone
        // background, top card and icons.
        val phoneBg = if (isDark) c.bg else Color.White

        val topBg = if (isDark) c.surface else Color.White
        val topTxt = if (isDark) c.ink else Color.Black
        val topMut = if (isDark) c.muted else Color.Gray
        val iconTint = if (isDark) c.muted else Color.Black

        val btnBg = if (isDark) c.surface2 else Color.White
        val btnIcon = if (isDark) c.muted else Color.Black

        // pulse swings from 0.4 to 1 and back every 900 ms, and it drives the alpha of the
        // blinking bars.
        val infinitePulseCg = rememberInfiniteTransition()
        val pulse by infinitePulseCg.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(phoneBg)
                .padding(horizontal = 10.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top info card — mute / reminder info, no end call.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(topBg)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Ringing your phone",
                        fontFamily = inter,
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.sp,
                        color = topTxt
                    )
                    Text(
                        "Tap mute, or set a reminder",
                        fontFamily = inter,
                        fontSize = 9.sp,
                        color = topMut,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Icon(
                    Icons.Default.VolumeOff,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.size(16.dp)
                )
            }

            // When the box is narrower than it is tall, the gaps shrink to 12 and 10 dp; otherwise
            // they are 48 and 40 dp.
            Spacer(modifier = Modifier.height(if (horizontal) 12.dp else 48.dp))

            // Event identity + clock.
            Text(eventName, fontFamily = inter, fontSize = 22.sp, color = c.ink, maxLines = 2)
            Spacer(modifier = Modifier.height(4.dp))
            // The clock is shown for the ring instant converted to the system zone.
            Text(
                formatClock(at.toLocalDateTime(TimeZone.currentSystemDefault()).time),
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
                fontSize = 22.sp,
                color = c.accent
            )
            Text("at your location", fontFamily = inter, fontSize = 12.sp, color = c.muted)

            Spacer(modifier = Modifier.height(if (horizontal) 10.dp else 40.dp))

            // The signature plate — left-aligned mono block at 13sp with a pulsing double
            // vertical bar beside it. Two stacked lines, or one line for the quiet headline.
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The double vertical bar that blinks while the plate is on. Sized to track
                // the plate's line count, so it never dwarfs the text.
                val plateLines = if (headline == "ringing as always") 1 else 2
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Two bars stacked 3 dp apart form the double vertical bar.
                    repeat(2) {
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .height(if (plateLines == 1) 9.dp else 12.dp)
                                .clip(RoundedCornerShape(1.dp))
                                .background(c.ink.copy(alpha = pulse))
                        )
                    }
                }
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        headline,
                        fontFamily = monoFont,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        color = c.ink
                    )
                    // The exact headline "ringing as always" gets a single-line plate and shorter
                    // 9 dp bars; any other headline gets the second line.
                    if (headline != "ringing as always") {
                        Text(
                            "this is not a text message",
                            fontFamily = monoFont,
                            fontSize = 13.sp,
                            lineHeight = 16.sp,
                            color = c.ink
                        )
                    }
                }
            }

            // This weighted spacer takes the leftover height, which pushes the call controls to
            // the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Call controls.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reuses the card buttons; only "dismiss" is drawn in the primary style.
                PreviewButton("mute", Icons.Default.VolumeOff, false, c, inter)
                PreviewButton("remind", Icons.Default.Notifications, false, c, inter)
                PreviewButton("dismiss", Icons.Default.CallEnd, true, c, inter)
            }
        }
    }
}

/**
 * Ringing preview rendered as a scaled-down full screen.
 *
 * The ringing screen is laid out at a fixed 412×820dp size and `graphicsLayer`-scaled,
 * from its top-left corner, to the measured width of the available box.
 */
@Composable
private fun ringingPreviewContent(
    eventName: String,
    headline: String,
    at: Instant,
    scope: BoxWithConstraintsScope,
) {
    // Dividing Dp by Dp gives a plain Float. For example, a 206 dp wide box gives 0.5, so the
    // 412×820 layout draws at 206×410.
    val scale = scope.maxWidth / 412.dp
    // `unbounded = true` with requiredSize lets the box measure at the full 412×820 even when the
    // parent is smaller. graphicsLayer then scales only the drawing, not the layout size.
    Box(
        modifier = Modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize(412.dp, 820.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // A top-left origin keeps the scaled screen anchored at the box's corner instead
                // of shrinking toward its centre.
                transformOrigin = TransformOrigin(0f, 0f)
            },
    ) {
        // Empty lambdas are passed for both callbacks, so the screen's controls do nothing in the
        // preview.
        AlarmRingingScreen(
            eventName,
            headline,
            {},
            {},
            "Health",
            "10:00",
            shownAt = at,
        )
    }
    // Overlay that consumes pointer input so the preview cannot be interacted with.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The loop runs until the pointerInput coroutine is cancelled when the overlay
                // leaves composition. Consuming every change stops the ringing screen beneath from
                // reacting to touches.
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
    )
}
