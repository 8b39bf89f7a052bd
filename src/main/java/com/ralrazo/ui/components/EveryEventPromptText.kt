package com.ralrazo.ui.components

import com.ralrazo.models.DeltaField
import kotlinx.datetime.LocalDate

/**
 * Pure wording for the two every-event modals.
 */
object EveryEventPromptText {

    // Danger Prompt — One Field.
    const val OVERWRITE: String = "Overwrite"
    const val CANCEL: String = "Cancel"
    /**
     * The leading and trailing spaces belong to these pieces, so they are joined as they stand,
     * with no spaces added between them.
     */
    const val BODY_START: String = "Your change to every "
    const val BODY_ONE_FIELD_REACHES: String = " reaches "
    const val BODY_ONE_FIELD_END: String = "."

    // One Field Title — "Overwrite [Owner] Own [Field]?".
    fun titleForOneField(field: DeltaField, oneDay: Boolean): String =
        "Overwrite ${owner(oneDay)} Own ${fieldName(field)}?"

    // [Owner] is "Its" for one day, "Their" for several.
    fun owner(oneDay: Boolean): String = if (oneDay) "Its" else "Their"

    // [Field] is the field's real name.
    fun fieldName(field: DeltaField): String =
        when (field) {
            // No else branch, so a new DeltaField value stops compiling here until it gets a name.
            // For example, titleForOneField(StartTime, true) gives "Overwrite Its Own Start
            // Time?".
            DeltaField.Title -> "Title"
            DeltaField.StartTime -> "Start Time"
            DeltaField.Duration -> "Duration"
            DeltaField.SpanEnd -> "End Date"
            DeltaField.Colour -> "Colour"
            DeltaField.Place -> "Place"
            DeltaField.AllDay -> "All Day"
            DeltaField.Tags -> "Tags"
            DeltaField.Alerts -> "Alerts"
            DeltaField.DefaultAlerts -> "Default Alerts"
            DeltaField.DoNotInterrupt -> "Do Not Interrupt"
        }

    // [N] is "1 day" or "[N] days".
    fun dayCount(days: Int): String = if (days == 1) "1 day" else "$days days"

    // " day with its own " for one day, " days with their own " for several.
    fun bodyOneFieldDays(days: Int): String =
        if (days == 1) " day with its own " else " days with their own "

    /**
     * Built from keepLabel so the detail names the button exactly, e.g. "Keep Their Own saves your
     * change to every other day."
     */
    fun detail(oneDay: Boolean): String = "${keepLabel(oneDay)} saves your change to every other day."

    // [Keep] is "Keep Its Own" for one day, "Keep Their Own" for several.
    fun keepLabel(oneDay: Boolean): String = "Keep ${owner(oneDay)} Own"

    // Danger Prompt — Several Fields.
    const val CHECKLIST_TITLE: String = "Overwrite Their Own Values?"
    /**
     * Starts with a space so it joins straight onto the text before it.
     */
    const val CHECKLIST_BODY_END: String = " reaches days with their own value. Choose the fields to overwrite."
    const val SELECT_ALL: String = "Select All"
    const val SELECT_NONE: String = "Select None"

    // Checklist Modal. [ticked] is how many fields are ticked so far.
    fun selected(ticked: Int, of: Int): String = "$ticked Of $of Selected"

    // Checklist Modal captions.
    const val CAPTION_TICKED: String = "Ticked"
    /**
     * Follows CAPTION_TICKED; its leading space completes "Ticked = overwrite their own value."
     */
    const val CAPTION_TICKED_REST: String = " = overwrite their own value."
    const val CAPTION_UNTICKED: String = "Unticked = keep their own."
    const val APPLY_SELECTED: String = "Apply Selected"

    // [Days] — "All [N] have", except a pair of days reads "Both have".
    fun allHave(days: Int): String = if (days == 2) "Both have " else "All $days have "
    // [Date] is the day in short form, e.g. "Wed 4 Mar".
    fun oneDayHas(date: LocalDate): String = "${shortDate(date)} has "
    // "3 different titles".
    fun different(values: Int, field: DeltaField): String = "$values different ${pluralNoun(field)}"
    // The plural noun for the several case, "values" for a field with no own word.
    private fun pluralNoun(field: DeltaField): String =
        when (field) {
            // Fields not listed here, and any new one, fall to "values" through the else below.
            DeltaField.Title -> "titles"
            DeltaField.StartTime -> "times"
            DeltaField.Duration -> "durations"
            DeltaField.Place -> "places"
            else -> "values"
        }
    // "1 day has its own title", "[N] days have their own title".
    fun theirOwn(days: Int, field: DeltaField): String =
        if (days == 1) "1 day has its own ${ownNoun(field)}"
        else "$days days have their own ${ownNoun(field)}"
    // "[Date] has its own title".
    fun oneDayHasItsOwn(date: LocalDate, field: DeltaField): String =
        "${shortDate(date)} has its own ${ownNoun(field)}"
    // The noun naming a day's own value - "title", "time", "duration", "end date", "colour", "place". Tags read "set", the two alert lists "list", the two settings read "setting" - each reading naturally after "its own ".
    private fun ownNoun(field: DeltaField): String =
        when (field) {
            // No else branch, so every new DeltaField value must be given a noun here as well.
            DeltaField.Title -> "title"
            DeltaField.StartTime -> "time"
            DeltaField.Duration -> "duration"
            DeltaField.SpanEnd -> "end date"
            DeltaField.Colour -> "colour"
            DeltaField.Place -> "place"
            // Both on/off fields share one noun, so each reads "its own setting".
            DeltaField.AllDay, DeltaField.DoNotInterrupt -> "setting"
            DeltaField.Tags -> "set"
            DeltaField.Alerts, DeltaField.DefaultAlerts -> "list"
        }

    // A day named in short form, "Wed 4 Mar".
    fun shortDate(date: LocalDate): String =
        "${WEEKDAYS[date.dayOfWeek.ordinal]} ${date.day} ${MONTHS[date.month.ordinal]}"

    // Ordered to match kotlinx-datetime's DayOfWeek (Monday is ordinal 0).
    private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    // Ordered to match kotlinx-datetime's Month (January is ordinal 0).
    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )
}
