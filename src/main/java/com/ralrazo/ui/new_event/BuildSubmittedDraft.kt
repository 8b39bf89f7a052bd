package com.ralrazo.ui.new_event

import com.ralrazo.helper.Uuid
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventTag
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.normalisedTags
import com.ralrazo.models.reminderAlertSet
import com.ralrazo.models.storedTiming
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

/**
 * Builds the [EventDraft] that the submitted form describes.
 *
 * A [CalendarItemKind.Reminder] carries a single alert at its start time; every
 * other kind keeps the alerts chosen for saving.
 */
fun buildSubmittedDraft(
    state: NewEventFormState,
    availableTags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): EventDraft? {
    Logger.debug(LogTags.INNER_EVENT, "buildSubmittedDraft -- Building submitted draft with tagIds=${state.tagIds} and availableTagCount=${availableTags.size}")
    // Besides choosing the alert set, this gates doNotInterrupt, so a non-reminder never saves it,
    // whatever the form holds.
    val isReminder = state.kind == CalendarItemKind.Reminder
    // Only date-span kinds keep spanEndDate; every other kind saves null.
    val isDateSpan = state.kind.isDateSpan
    // Start, duration and all-day are saved from this kind-adjusted timing, not from the raw form
    // fields, and the reminder alert takes its time from here too.
    val timing =
        state.kind.storedTiming(state.startTime, state.allDay, state.duration)
    // Reminder: one alert at its start time. Other kinds: the alerts to save.
    val alarmNotifications = when {
        isReminder ->
            // Reuse the id of the form's first alert when there is one;
            // otherwise a new id is generated.
            state.alarmNotifications.firstOrNull()?.let { existingReminderAlert ->
                reminderAlertSet(
                    existingReminderAlert.id,
                    timing.startTime,
                    state.reminderAlertType,
                    state.reminderAction
                )
            } ?: reminderAlertSet(
                id = Uuid.generate(),
                reminderTime = timing.startTime,
                alertType = state.reminderAlertType,
                reminderAction = state.reminderAction
            )

        else -> state.alertsToSave(now, timeZone)
    }
    // Ids with no match in availableTags are dropped without error, and matches keep tagIds order
    // before normalisedTags runs. An empty tagIds gives no tags.
    val tags = state.tagIds.mapNotNull { tagId -> availableTags.firstOrNull { tag -> tag.id == tagId } }.normalisedTags()
    // Start date, end date, rule and occurrence limit all come from this one result, so they stay
    // consistent with each other.
    val bounded = boundedRule(state)
    return EventDraft(
        title = state.title,
        startTime = timing.startTime,
        startDate = bounded.startDate,
        endDate = bounded.endDate,
        spanEndDate = if(isDateSpan) state.spanEndDate else null,
        dslRule = bounded.dslRule,
        duration = timing.duration,
        eventColour = colourPairToSave(state, theme),
        // The form's reminder alert type is never null, so the reminder set is always made.
        alarmNotifications = alarmNotifications!!,
        disabledDefaultAlerts = state.disabledDefaultAlerts,
        allDay = timing.allDay,
        occurrenceLimit = bounded.occurrenceLimit,
        location = state.location,
        links = state.links,
        phoneNumbers = state.phoneNumbers,
        tags = tags,
        kind = state.kind,
        recurrenceAnchor = state.recurrenceAnchor,
        doNotInterrupt = isReminder && state.doNotInterrupt,
        // Views never set on the form follow the item's tags.
        visibility = if (state.visibilityTouched) state.visibility else ViewVisibility.ALL_INHERIT,
        // A said time resolves the anchors against the start date; otherwise the
        // anchors the picker last wrote are kept.
        startAnchorOverride = state.saidTime
            ?.let { time -> time.toStartAnchor(timeZone, bounded.startDate) }
            ?: state.pickerStartAnchor,
        endAnchorOverride = state.saidTime
            ?.let { time -> time.toEndAnchor(timeZone, bounded.startDate) }
            ?: state.pickerEndAnchor,
        statedHours = state.statedHours,
        // Only keep an end time the user actually stated.
        endTime = state.endTime.takeIf { HourField.End in state.statedHours },
        people = state.people,
        externalCalendars = state.externalCalendars,
    )
}

/**
 * The colour pair to persist for [theme].
 *
 * When the saved pair's colour for [theme] already matches the colour to save,
 * the saved pair is kept as it is; otherwise a new pair is built from the colour
 * to save under [theme].
 */
private fun colourPairToSave(state: NewEventFormState, theme: ThemeColourTransformer.Theme): ColourLightDark {
    val savedColour = state.savedEventColour
    // Only the colour for the current theme is compared, and on a match the saved pair's
    // other-theme colour is kept as well.
    if (savedColour != null && savedColour.colourForTheme(theme) == state.colourToSave) {
        return savedColour
    }
    return ColourLightDark(state.colourToSave, theme)
}
