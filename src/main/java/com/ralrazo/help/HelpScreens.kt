package com.ralrazo.help

import com.ralrazo.CalendarViewMode
import com.ralrazo.Tab

import kotlin.text.Regex

/**
 * The help topic id for the screen currently shown, or `null` for screens without a
 * help topic.
 */
internal fun helpTopicFor(tab: Tab, view: CalendarViewMode): String? = when (tab) {
    // Any view other than Week or Day falls back to the month topic.
    Tab.Calendar -> when (view) {
        CalendarViewMode.Week -> "screen.week"
        CalendarViewMode.Day -> "screen.day"
        else -> "screen.month"
    }
    Tab.Events -> "screen.events"
    Tab.NewEvent -> "screen.event-form"
    // Both detail tabs share one topic.
    Tab.EventDetail, Tab.InnerEventDetail -> "screen.event"
    Tab.NewEventGroup -> "screen.group-name-shifts"
    Tab.RotaDetail -> "screen.group-rota"
    Tab.More -> "screen.more"
    Tab.Settings -> "screen.settings"
    Tab.Tags -> "screen.tags"
    Tab.Colours -> "screen.colours"
    Tab.NotificationSettings -> "screen.notification-settings"
    Tab.DefaultAlerts -> "screen.default-alerts"
    Tab.CountrySettings -> "screen.country"
    Tab.DataSources -> "screen.data-sources"
    Tab.Backup -> "screen.backup"
    Tab.CalendarSync -> "screen.calendar-sync"
    Tab.Sharing -> "screen.sharing"
    Tab.ScanAnything -> "screen.scan"
    Tab.LinkedDevices -> "screen.linked-devices"
    Tab.Drafts -> "screen.drafts"
    Tab.WaitingInvites -> "screen.invites"
    Tab.SavedPlaces -> "screen.saved-places"
    Tab.NotesSettings -> "screen.notes-settings"
    Tab.SyncServer -> "screen.sync-server"
    Tab.AppUpdate -> "screen.update"
    Tab.RedeemCode -> "screen.redeem"
    Tab.About -> "screen.about"
    Tab.Licences -> "screen.licences"
    Tab.SetupWizard -> "screen.setup"
    // The help screen itself maps to a more.help topic, not a screen topic.
    Tab.Help -> "more.help"
    else -> null
}

/**
 * The upper-case name of the current screen; tabs without a fixed name have their
 * camel-case name split into words.
 */
internal fun helpScreenNameFor(tab: Tab, view: CalendarViewMode): String = when (tab) {
    // Calendar uses the view mode's name, so Week gives "WEEK". Other unlisted tabs are split
    // where a lower-case letter meets an upper-case one, so NotificationSettings gives
    // "NOTIFICATION SETTINGS".
    Tab.Calendar -> view.name.uppercase()
    Tab.Events -> "EVENTS"
    Tab.NewEvent -> "NEW EVENT"
    Tab.EventDetail, Tab.InnerEventDetail -> "EVENT"
    Tab.Help -> "ALL HELP"
    else -> tab.name.replace(Regex("([a-z])([A-Z])"), "$1 $2").uppercase()
}

/** The label of the action that shows or hides the help buttons. */
fun helpButtonsActionLabel(shown: Boolean): String = if (shown) "Hide Help Buttons" else "Show Help Buttons"
