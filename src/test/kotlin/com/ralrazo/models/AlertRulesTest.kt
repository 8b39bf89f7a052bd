/*
 * Checks the alert rules of the calendar model: when an alert rings relative to an event's start
 * or end, how per-device modes change or silence an alert, which own and default alerts are left
 * ringing, and how app-wide defaults are filtered by scope and edited. It also checks how a
 * reminder's alert follows the reminder's time, and how links are classified, found in text,
 * merged and kept dismissed. Each test builds its own values and asserts on the results. The tests
 * share only a fixed start time and the UTC zone.
 */
package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AlertRulesTest {
    /**
     * The start is 09:00 on 1 June 2026, read in UTC, so each expected instant below can be read
     * straight off as a clock time ending in Z.
     */
    private val start = LocalDateTime(2026, 6, 1, 9, 0)
    private val zone = TimeZone.UTC

    private fun at(text: String) = kotlin.time.Instant.parse(text)

    @Test
    fun alertsRingRelativeToTheStartOrEnd() {
        // Builds a 15-minute alert of the given trigger type and resolves it for a two-hour event
        // that starts at `start`, so the event runs from 09:00 to 11:00 UTC.
        fun offset(type: NotificationTriggerType) =
            EventAlert(id = "a", triggerType = type, timeOffsetMinutes = Duration(minutes = 15))
                .ringsFor(start, Duration(hours = 2), zone)
        // Before the event: 09:00 minus 15 minutes gives 08:45.
        assertEquals(at("2026-06-01T08:45:00Z"), offset(NotificationTriggerType.BEFORE_EVENT))
        // After the start: 09:00 plus 15 minutes gives 09:15.
        assertEquals(at("2026-06-01T09:15:00Z"), offset(NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS))
        // Before the end: the end is 11:00, and 11:00 minus 15 minutes gives 10:45.
        assertEquals(at("2026-06-01T10:45:00Z"), offset(NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS))
        // After the event: 11:00 plus 15 minutes gives 11:15.
        assertEquals(at("2026-06-01T11:15:00Z"), offset(NotificationTriggerType.AFTER_EVENT))
        // An alert set to a clock time with a day offset of -1 rings at 18:00 on 31 May, the day
        // before the start date, whatever the event's length.
        val eveningBefore = EventAlert(id = "b", time = TimeWithDays(LocalTime(18, 0), -1))
        assertEquals(at("2026-05-31T18:00:00Z"), eveningBefore.ringsFor(start, Duration(hours = 2), zone))
    }

    @Test
    fun devicesRingAsTheyAreSet() {
        // The alert's own type is NOTIFICATION, the watch is set to OFF and the tablet to ALARM,
        // and the phone has no entry at all.
        val alert = EventAlert(id = "a", type = EventAlertType.NOTIFICATION, rings = mapOf("watch" to AlertMode.OFF, "tablet" to AlertMode.ALARM))
        // A device missing from the map keeps the alert's own type.
        assertEquals(EventAlertType.NOTIFICATION, alert.forDevice("phone")?.type)
        assertEquals(EventAlertType.ALARM, alert.forDevice("tablet")?.type)
        // A device set to OFF gets null, meaning no alert on that device.
        assertNull(alert.forDevice("watch"))
        assertEquals(alert.rings, AlertDevices.decode(AlertDevices.encode(alert.rings)))
        // Decoding keeps each valid name=MODE pair and quietly drops "bad", which has no equals
        // sign, and "watch=LOUD", whose mode is unknown, instead of failing.
        assertEquals(mapOf("phone" to AlertMode.ALARM), AlertDevices.decode("phone=ALARM,bad,watch=LOUD"))
    }

    @Test
    fun defaultsRingUnlessSwitchedOff() {
        val own = EventAlert(id = "own", enabled = true)
        val off = EventAlert(id = "off", enabled = false)
        val tagDefault = EventAlert(id = "tag")
        // This overall default rings on no device except the phone, and the phone is set to OFF.
        val overall = EventAlert(id = "all", rings = mapOf("phone" to AlertMode.OFF))
        val tagged = EventDefaultAlerts(
            byTag = listOf(TagDefaultAlerts(EventTag("t", "T"), listOf(tagDefault, EventAlert(id = "skipped")))),
            overall = listOf(overall, tagDefault),
        )
        // "off" is dropped because it is disabled. Among the defaults, "skipped" is switched off
        // by its id. "tag" appears once even though it is listed both under its tag and in
        // overall. "all" is left out as well.
        val ringing = ringingAlerts(listOf(own, off), tagged, switchedOff = setOf("skipped"))
        assertEquals(listOf("own"), ringing.own.map { it.id })
        assertEquals(listOf("tag"), ringing.defaults.map { it.id })
        // The size counts own and default alerts together: 1 plus 1.
        assertEquals(2, ringing.size)
    }

    @Test
    fun appDefaultsApplyByScopeAndEdit() {
        val timed = DefaultAlert(EventAlert(id = "t"), DefaultAlertScope.TimedEvents)
        val allDay = DefaultAlert(EventAlert(id = "d"), DefaultAlertScope.AllDayEvents)
        val every = DefaultAlert(EventAlert(id = "e"), DefaultAlertScope.EveryEvent)
        val defaults = AppEventDefaults(listOf(timed, allDay, every))
        // An all-day Event matches the AllDayEvents and EveryEvent scopes, kept in list order, so
        // the result is "d" then "e"; the timed-only "t" is excluded.
        assertEquals(listOf("d", "e"), defaults.applicableTo(CalendarItemKind.Event, allDay = true).map { it.alert.id })
        // A Reminder gets no app defaults, not even the EveryEvent one.
        assertEquals(emptyList(), defaults.applicableTo(CalendarItemKind.Reminder, allDay = false))
        // withEnabled finds the alert by id and keeps its place, so the first entry is still "t",
        // now disabled.
        assertEquals(false, defaults.withEnabled("t", false).alerts.first().alert.enabled)
        assertEquals(listOf("d", "e"), defaults.without("t").alerts.map { it.alert.id })
        // Saving an existing id replaces that entry in place, even with a different scope, so "t"
        // stays first with its new title.
        val replaced = defaults.withSaved(DefaultAlert(EventAlert(id = "t", title = "Soon"), DefaultAlertScope.EveryEvent))
        assertEquals("Soon", replaced.alerts.first().alert.title)
        // Saving a new id appends it, taking the list from 3 to 4 entries.
        assertEquals(4, defaults.withSaved(DefaultAlert(EventAlert(id = "n"), DefaultAlertScope.EveryEvent)).alerts.size)
    }

    @Test
    fun aReminderMovesItsAlertWithIt() {
        val day = LocalDate(2026, 6, 1)
        // A reminder at 08:00 whose alert set is built for 08:00 with the ALARM type.
        val reminder = EventSeries(
            id = "r", title = "Pills", kind = CalendarItemKind.Reminder,
            startAnchor = DateTimeAnchor.floating(day, LocalTime(8, 0)),
            endAnchor = DateTimeAnchor.floating(day, LocalTime(8, 0)),
            startDate = day,
            alerts = reminderAlertSet("a", LocalTime(8, 0), EventAlertType.ALARM)!!,
        )
        // Moving the reminder moves both the series time and its single alert to 09:30, with a day
        // offset of 0.
        val moved = reminder.withReminderTime(LocalTime(9, 30))
        assertEquals(LocalTime(9, 30), moved.time)
        assertEquals(TimeWithDays(LocalTime(9, 30)), moved.alerts.single().time)
        // With no alert type, no alert set is built.
        assertNull(reminderAlertSet("b", LocalTime(8, 0), null))
    }

    @Test
    fun linksAreClassifiedAndFoundLinksStayDismissed() {
        // A zoom.us subdomain with no scheme is still classed as ZOOM.
        assertEquals(LinkKind.ZOOM, LinkFinder.classify("us02web.zoom.us/j/123456789"))
        assertEquals(LinkKind.MEET, LinkFinder.classify("https://meet.google.com/abc-defg-hij"))
        // Here zoom.us appears only in the path, so the link is classed as OTHER.
        assertEquals(LinkKind.OTHER, LinkFinder.classify("https://example.com/notzoom.us"))
        assertEquals("https://example.com/plan", LinkFinder.normalise(" example.com/plan. "))
        // A blank address gives no link.
        assertNull(EventLinks.typed(" ", "Plan", "1"))
        // Both the address with a scheme and the one starting with www are found, in the order
        // they appear in the text.
        val found = LinkFinder.find("Join at https://meet.google.com/abc-defg-hij, or www.example.com/doc", null)
        assertEquals(listOf(LinkKind.MEET, LinkKind.OTHER), found.map { it.kind })
        // The counter hands out ids id0, id1 and so on, one for each new link.
        var n = 0
        val merged = EventLinks.mergeFound(emptyList(), found, "ics_file") { "id" + n++ }
        val meet = merged.first()
        // The merged link records DESCRIPTION as its source, not the string passed to mergeFound.
        assertEquals(LinkSource.DESCRIPTION, meet.source)
        // Removing a found link keeps it in the list, marked dismissed, so that later merges can
        // still recognise it.
        val afterRemove = EventLinks.remove(merged, meet.id)
        assertEquals(listOf(meet.url), afterRemove.filter { it.dismissed }.map { it.url })
        // A later import finds the same link again and leaves it dismissed.
        assertEquals(afterRemove, EventLinks.mergeFound(afterRemove, found, "ics_file") { "new" })
        val typed = EventLinks.typed("zoom.us/j/123456789", "Stand-up", "u")!!
        // A typed link is deleted outright when removed, unlike a found one.
        assertEquals(listOf<EventLink>(), EventLinks.remove(listOf(typed), "u"))
    }

    @Test
    fun anItemGetsItsTagsAndTheAppsDefaultAlerts() {
        val nudge = EventAlert(id = "nudge")
        val app = AppEventDefaults(listOf(DefaultAlert(nudge, DefaultAlertScope.TimedEvents)))
        val tagAlert = EventAlert(id = "tag-alert")
        // The tag brings its own alert and switches off the app's "nudge" by id.
        val quiet = EventTag("q", "Quiet", defaults = TagDefaults(alarmNotifications = listOf(tagAlert), disabledOverallAlerts = setOf("nudge")))
        // The tag list includes EventTag.none, and "nudge" applies because its scope is
        // TimedEvents and the third argument is false.
        val defaults = defaultsFor(app, CalendarItemKind.Event, false, listOf(EventTag.none, quiet), EventRelation.Standalone, false)
        // EventTag.none adds no entry, so only the quiet tag's alerts are listed.
        assertEquals(listOf(TagDefaultAlerts(quiet, listOf(tagAlert))), defaults.byTag)
        // The switched-off nudge is still listed in overall; it is recorded as turned off by the
        // quiet tag instead of being removed.
        assertEquals(listOf(nudge), defaults.overall)
        assertEquals(mapOf("nudge" to quiet), defaults.offByTag)
        // Because the tag switched it off, nudge does not ring, and only the tag's alert does.
        assertEquals(listOf("tag-alert"), ringingAlerts(emptyList(), defaults, emptySet()).defaults.map { it.id })
        // With the last argument true, nothing at all is returned, not even the tag's alert.
        assertEquals(true, defaultsFor(app, CalendarItemKind.Event, false, listOf(quiet), EventRelation.Standalone, true).isEmpty())
        // With the third argument true, the TimedEvents nudge no longer applies, so overall is
        // empty.
        assertEquals(emptyList(), defaultsFor(app, CalendarItemKind.Event, true, emptyList(), EventRelation.Standalone, false).overall)
    }
}
