/*
 * Lists the options an event can carry. Each option pairs a drawable icon from the generated
 * resources with a display label and an optional help-topic key. The order of the entries is the
 * order that entries and values() return, and the order their ordinals follow.
 */
package com.ralrazo.ui.components

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.repeat
import obnotor.composeapp.generated.resources.calendar_plus
import obnotor.composeapp.generated.resources.tag
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.copy
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.list_checks
import obnotor.composeapp.generated.resources.paperclip
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.users
import obnotor.composeapp.generated.resources.calendar_sync
import obnotor.composeapp.generated.resources.device_mobile
import obnotor.composeapp.generated.resources.phone
import org.jetbrains.compose.resources.DrawableResource

/**
 * helpTopic defaults to null, so an entry that supplies only an icon and a name has no help topic.
 */
enum class EventOption(val icon: DrawableResource, val displayName: String, val helpTopic: String? = null) {
    /**
     * This label and the MANUAL_DATES and EXTERNAL_CALENDAR labels each contain a newline, so the
     * text breaks across lines wherever it is shown as it stands.
     */
    REPEAT(Res.drawable.repeat, "When Does It\nRepeat", "tile.repeat"),
    MANUAL_DATES(Res.drawable.calendar_plus, "Add / Remove\nDates Manually", "tile.add-remove"),
    TAG(Res.drawable.tag, "Tag", "tile.tag"),
    ALARMS(Res.drawable.alarm, "Alarms", "tile.alarms"),
    NOTIFICATIONS(Res.drawable.bell, "Notifications", "tile.notifications"),
    LOCATIONS(Res.drawable.map_pin, "Locations", "tile.locations"),
    VARIANTS(Res.drawable.copy, "Variants", "tile.variants"),
    INNER_EVENTS(Res.drawable.nested_squares, "Inner Events", "tile.inner"),
    NOTES(Res.drawable.notebook_pen, "Notes", "tile.notes"),
    /**
     * TO_DO and ATTACHMENTS give no help topic, so any code that reads helpTopic must allow for
     * null here.
     */
    TO_DO(Res.drawable.list_checks, "To Do"),
    ATTACHMENTS(Res.drawable.paperclip, "Attachments"),
    LINKS(Res.drawable.link_2, "Links", "tile.links"),
    PEOPLE(Res.drawable.users, "People", "tile.people"),
    EXTERNAL_CALENDAR(Res.drawable.calendar_sync, "External\nCalendar", "tile.external"),
    ACTION(Res.drawable.device_mobile, "Action", "tile.action"),
    PHONE_NUMBERS(Res.drawable.phone, "Phone Numbers", "tile.phone-numbers")
}
