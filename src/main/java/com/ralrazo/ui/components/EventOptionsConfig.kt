package com.ralrazo.ui.components

/**
 * As a data class, a variant with one flag changed can be built with copy, leaving the other
 * defaults as they are.
 */
data class EventOptionsConfig(
    val repeat: Boolean = true,
    val manualDates: Boolean = true,
    val tag: Boolean = true,
    val alarms: Boolean = true,
    val notifications: Boolean = true,
    val locations: Boolean = true,
    val variants: Boolean = true,
    val innerEvents: Boolean = true,
    val notes: Boolean = true,
    val toDo: Boolean = false,
    val attachments: Boolean = false,
    val links: Boolean = true,
    val people: Boolean = false,
    val externalCalendars: Boolean = false,
    val action: Boolean = false,
    val phoneNumbers: Boolean = true,
) {
    /**
     * The when has no else branch, so adding an EventOption value breaks compilation here until it
     * is mapped to a flag.
     */
    fun isEnabled(option: EventOption): Boolean = when (option) {
        EventOption.REPEAT -> repeat
        EventOption.MANUAL_DATES -> manualDates
        EventOption.TAG -> tag
        EventOption.ALARMS -> alarms
        EventOption.NOTIFICATIONS -> notifications
        EventOption.LOCATIONS -> locations
        EventOption.VARIANTS -> variants
        EventOption.INNER_EVENTS -> innerEvents
        EventOption.NOTES -> notes
        EventOption.TO_DO -> toDo
        EventOption.ATTACHMENTS -> attachments
        EventOption.LINKS -> links
        EventOption.PEOPLE -> people
        EventOption.EXTERNAL_CALENDAR -> externalCalendars
        EventOption.ACTION -> action
        EventOption.PHONE_NUMBERS -> phoneNumbers
    }
}
