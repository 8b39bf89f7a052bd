package com.ralrazo.nl.draft

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.helper.IdGenerator
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.deadlineDefaultAlerts
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.reminderAlertSet
import com.ralrazo.ui.new_event.formatClock

import kotlinx.datetime.LocalTime

/**
 * Turns what was said about alerts into [EventAlert]s.
 *
 * It keeps as much as it can rather than failing. A reminder always keeps its alert, and an
 * alert that does not fit the thing it is put on is dropped. Every change is said back in a
 * caveat.
 */
class DraftAlertBuilder(
    /**
     * Supplies the ids the alerts need.
     */
    private val ids: IdGenerator,
    /**
     * What's wrong is listed into here as the alerts are built.
     */
    private val caveats: MutableList<String>,
) {

    /**
     * Builds the alerts for a thing of the given [kind].
     *
     * @param said The alerts the user asked for - null when nothing was said about alerts at
     *   all, an empty list when they said there should be none.
     * @param timing When the thing happens; reminders take their alert's time from here.
     * @param stepWithinDayMinutes The gap between a recurring thing's occurrences within a day,
     *   in minutes, or null when it does not repeat within one.
     */
    internal fun build(
        kind: CalendarItemKind,
        said: List<AlertJson>?,
        timing: DraftTiming,
        stepWithinDayMinutes: Int?,
    ): DraftAlerts = when (kind) {
        // A reminder skips the kind checks in asSaid; forReminder applies its own rules instead.
        CalendarItemKind.Reminder -> forReminder(said, timing.time)
        CalendarItemKind.Deadline -> if (said == null) {
            // Defaults are seeded only when alerts went unmentioned. An empty list means the user
            // asked for none, so that case falls through to asSaid and yields no alerts.
            DraftAlerts(deadlineDefaultAlerts { ids.generate() }, timing.time, seeded = true)
        } else {
            asSaid(kind, said, timing, stepWithinDayMinutes)
        }
        CalendarItemKind.Event, CalendarItemKind.TimePeriod ->
            asSaid(kind, said ?: emptyList(), timing, stepWithinDayMinutes)
    }

    /**
     * A reminder carries its time in its alert, since a reminder has no start and end to place
     * an alert against.
     *
     * Only the first alert said is used, and a reminder keeps its alert even when none was
     * asked for.
     */
    private fun forReminder(said: List<AlertJson>?, sentenceTime: LocalTime?): DraftAlerts {
        val stated = said ?: emptyList()
        // Only an explicit empty list gets this caveat. When alerts were never mentioned, no
        // caveat is added, yet the alert is still built whenever a time is known.
        if (said != null && said.isEmpty()) {
            caveats += "A reminder always has its alert, so I kept it."
        }
        if (stated.size > 1) {
            caveats += "A reminder has one alert, so I used the first."
        }
        // This is the first alert said; any others are ignored apart from the type lookup below.
        val alert = stated.firstNotNullOfOrNull { it }
        val time = reminderTime(sentenceTime, alert)
        // The type comes from the first alert that carries one, which need not be the alert whose
        // time is used.
        val type = KindDefaults.reminderAlertType(stated.firstNotNullOfOrNull { it.type }, caveats)
        // Without a time there is nothing to ring at, so the reminder gets no alert.
        val alerts = if (time != null) {
            reminderAlertSet(ids.generate(), time, type) ?: emptyAlertSet()
        } else {
            emptyAlertSet()
        }
        return DraftAlerts(alerts, time, type)
    }

    /**
     * The time a reminder rings at: the time given in the sentence, or the time of its alert
     * when the sentence gave none. An alert before the sentence's time moves the reminder
     * earlier; any other offset is dropped and the sentence's time kept.
     */
    private fun reminderTime(sentenceTime: LocalTime?, alert: AlertJson?): LocalTime? {
        if (alert == null) return sentenceTime
        val at = alert.at
        return when {
            at != null -> reminderAtExactTime(sentenceTime, alert, at)
            // An offset with no sentence time has nothing to count from, so the result stays null
            // and no caveat is added.
            sentenceTime == null || alert.offsetMinutes == 0 -> sentenceTime
            // An alert with neither a trigger nor a clock time also lands here, and is described
            // as "with no time".
            alert.trigger != NotificationTriggerType.BEFORE_EVENT || alert.offsetMinutes < 0 -> {
                caveats += "A reminder rings at its time, so I left out the alert " +
                    "${describe(alert)}."
                sentenceTime
            }
            else -> movedEarlier(sentenceTime, alert.offsetMinutes)
        }
    }

    /**
     * The time given by the alert itself stands in for the sentence's time, unless the sentence
     * gave a time too or the alert falls on another day.
     */
    private fun reminderAtExactTime(sentenceTime: LocalTime?, alert: AlertJson, at: LocalTime): LocalTime? =
        if (sentenceTime != null || alert.daysOffset != 0) {
            // An alert on another day cannot become the reminder's own time, because the reminder
            // keeps a single clock time.
            caveats += "A reminder rings at its time, so I left out the alert ${describe(alert)}."
            sentenceTime
        } else {
            at
        }

    /**
     * The reminder's time once the alert rings the given amount before it - or the reminder's
     * own, with that said, when the alert would carry it to the day before.
     */
    private fun movedEarlier(time: LocalTime, minutes: Int): LocalTime {
        // Counted in minutes since midnight. For example, 09:00 less 30 gives 510, which is 08:30.
        val target = time.toMinutes() - minutes
        // For example, 00:10 less 30 gives -20. The result does not wrap to 23:40 of the day
        // before.
        return if (target < 0) {
            caveats += "Reminding you ${minutesText(minutes)} before ${formatClock(time)} would " +
                "be the day before, so I kept ${formatClock(time)}."
            time
        } else {
            val earlier = LocalTime(target / MINUTES_PER_HOUR, target % MINUTES_PER_HOUR)
            caveats += "I've set the reminder for ${formatClock(earlier)}, " +
                "${minutesText(minutes)} before ${formatClock(time)}."
            earlier
        }
    }

    /**
     * Keeps what was said, leaving out any alert that would not make sense on the thing it is
     * being put on.
     */
    private fun asSaid(
        kind: CalendarItemKind,
        said: List<AlertJson>,
        timing: DraftTiming,
        stepWithinDayMinutes: Int?,
    ): DraftAlerts {
        val alerts = emptyAlertSet()
        said.filter { keeps(kind, it, timing, stepWithinDayMinutes) }.forEach {
            alerts.add(it.toEventAlert())
        }
        return DraftAlerts(alerts, timing.time)
    }

    /**
     * Whether this alert belongs on the thing as it stands, saying why when it does not.
     */
    private fun keeps(
        kind: CalendarItemKind,
        alert: AlertJson,
        timing: DraftTiming,
        stepWithinDayMinutes: Int?,
    ): Boolean {
        // A null reason means the alert is kept, and nothing is added to the caveats.
        val reason = refusal(kind, alert, timing, stepWithinDayMinutes) ?: return true
        caveats += "I left out the alert ${describe(alert)}, $reason."
        return false
    }

    /**
     * Why the alert is left out, or null when it is kept.
     */
    private fun refusal(
        kind: CalendarItemKind,
        alert: AlertJson,
        timing: DraftTiming,
        stepWithinDayMinutes: Int?,
    ): String? {
        fun relative(trigger: NotificationTriggerType): String? {
            if (kind == CalendarItemKind.Deadline && isDuring(trigger)) {
                return "because a deadline is a moment"
            }
            if (needsEnd(trigger) && kind == CalendarItemKind.Event &&
                timing.durationMinutes == null && !timing.allDay
            ) {
                return "because I don't know how long it lasts"
            }
            // This check covers only trigger-based alerts; a clock-time alert is kept at any step.
            if (stepWithinDayMinutes != null &&
                stepWithinDayMinutes < RELATIVE_ALERT_FLOOR_MINUTES
            ) {
                return "because it would ring for every one of them"
            }
            return null
        }

        return when {
            // Malformed alerts are refused first, so the kind checks below can rely on exactly one
            // of trigger and at being set.
            !alert.isWellFormed() -> "because I couldn't read it"
            // A clock-time alert is kept on every kind, time periods included.
            alert.trigger == null -> null
            kind == CalendarItemKind.TimePeriod ->
                "because a time period has no clock time to count from"
            else -> relative(alert.trigger)
        }
    }

    /**
     * The alert as the thing carries it.
     *
     * A countdown alert is always made a notification.
     */
    private fun AlertJson.toEventAlert(): EventAlert {
        val style = displayStyle ?: AlertDisplayStyle.STANDARD
        val type = when {
            // A countdown style overrides whatever type was asked for.
            style == AlertDisplayStyle.COUNTDOWN -> EventAlertType.NOTIFICATION
            else -> this.type ?: EventAlertType.NOTIFICATION
        }
        // Read once, so that time, timeType and durationBefore agree on whether this is a
        // clock-time alert.
        val at = this.at
        return EventAlert(
            id = ids.generate(),
            title = message ?: "",
            type = type,
            time = at?.let { TimeWithDays(it, daysOffset) },
            triggerType = trigger.takeIf { at == null },
            timeOffsetMinutes = if (at == null) Duration(minutes = offsetMinutes) else null,
            displayStyle = style,
        )
    }

    /**
     * An alert needs exactly one of a trigger and a clock time, and no negative offset.
     */
    private fun AlertJson.isWellFormed(): Boolean =
        (trigger == null) != (at == null) && offsetMinutes >= 0

    private fun isDuring(trigger: NotificationTriggerType) =
        trigger == NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS ||
            trigger == NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS

    private fun needsEnd(trigger: NotificationTriggerType) =
        trigger == NotificationTriggerType.AFTER_EVENT ||
            trigger == NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS

    /**
     * Seconds are dropped, so 08:30:45 gives 510.
     */
    private fun LocalTime.toMinutes() = hour * MINUTES_PER_HOUR + minute

    companion object {
        // Occurrences closer together than this, in minutes, lose their relative alerts.
        const val RELATIVE_ALERT_FLOOR_MINUTES = 15
        private const val MINUTES_PER_HOUR = 60
    }
}
