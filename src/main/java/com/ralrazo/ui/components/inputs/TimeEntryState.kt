package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.TimePickerClock
import com.ralrazo.ui.calendar.repeatedHourPassName
import kotlinx.datetime.LocalTime

/** State behind the time entry: the chosen time (in [clock]'s hour mode) and the chosen day offset
 *  (clamped via [clampDayOffset]). Tracks which unit the clock dial should move and the text of the
 *  two digit fields. */
class TimeEntryState(
    initial: LocalTime,
    initialOffset: Int,
    private val offsetMode: DayOffsetMode,
    private val maxOffset: Int,
    /** The time this entry must stay after; null when there is none. */
    private val endsAfter: LocalTime?,
    private val clock: TimePickerClock,
    initialPass: RepeatedHourPass = RepeatedHourPass.First,
) {
    /** The clock's hour mode: AM/PM on 12-hour clocks, [ClockMode.TwentyFour] otherwise. */
    var mode by mutableStateOf(ClockMode.opening(
        if (clock.uses12Hour) ClockMode.AM else ClockMode.TwentyFour, initial.hour,
    ))
        private set

    /** The 24-hour value; the one we keep as the entered time. */
    var hour by mutableStateOf(initial.hour)
        private set
    var minute by mutableStateOf(initial.minute)
        private set
    /** The unit the clock dial adjusts; minutes once the hour is released. */
    var unit by mutableStateOf(DialUnit.Hour)

    var offset by mutableStateOf(initialOffset)
        private set

    /** The two text fields, shown separately with a colon between them. Driven by the typing/stepping
     *  methods below. [hourText] is the punched-in hour in [mode], which is not always what [hour]
     *  reads as 24-hour. */
    var hourText by mutableStateOf(twoDigitField(0))
        private set
    var minuteText by mutableStateOf(twoDigitField(0))
        private set

    /** In the ambiguous hour: the pass being entered (see [AmbiguousHour]). Unused elsewhere. */
    var repeatedHourPass by mutableStateOf(initialPass)
        private set

    /** The field the keyboard is presently typing into; null when not typing. */
    var typing by mutableStateOf<DialUnit?>(null)
        private set

    /**
     * Raises the offset before the fields are built; the zero placeholder texts are replaced by
     * showFields.
     */
    init {
        keepAfterStart()
        showFields()
    }

    fun result(): TimeWithDays =
        TimeWithDays(
            LocalTime(hour, minute),
            // No day offset when days aren't allowed.
            if (offsetMode == DayOffsetMode.DONT_ALLOW_DAYS) 0 else offset,
        )

    /** Which of the two entries of a repeated hour is meant, once the hour has come up. */
    fun pickPass(pass: RepeatedHourPass) {
        repeatedHourPass = pass
    }

    /** What the entry comes to as a precise moment, when it lands in a repeated hour; null
     *  otherwise. */
    fun anchor(ambiguousHour: AmbiguousHour?): DateTimeAnchor? {
        // Only the repeated hour itself gets an anchor; any other hour, or no repeated hour, gives
        // null.
        if (ambiguousHour == null || hour != ambiguousHour.hour) return null
        val zone = if (repeatedHourPass == RepeatedHourPass.First)
            ambiguousHour.firstPassZone else ambiguousHour.secondPassZone
        // The pass name is passed alongside the zone so the anchor can say which reading was
        // chosen.
        val said = repeatedHourPassName(repeatedHourPass == RepeatedHourPass.First)
        // The same local time stands for both readings, in the zone of the chosen pass.
        val resolved = LocalTime(hour, minute)
        return DateTimeAnchor(
            ambiguousHour.date, resolved, zone, resolved, zone, said,
        )
    }

    /** Restores a previously chosen [mode]. */
    internal fun restoreMode(restored: ClockMode) {
        mode = restored
    }

    /** Shows [time] on the dial and in the fields, keeping AM/PM in step with its hour. */
    fun showTime(time: LocalTime) {
        hour = time.hour
        minute = time.minute
        if (mode != ClockMode.TwentyFour) mode = ClockMode.opening(mode, hour)
        showFields()
    }

    // ---- dial editing ----

    /** Switches the clock to [newMode], converting [hour] to it. */
    fun changeMode(newMode: ClockMode) {
        // The hour is converted using the new mode before the mode is stored.
        hour = hourInMode(hour, newMode)
        mode = newMode
        // The converted hour may move the time before endsAfter, so the offset is checked again.
        keepAfterStart()
        showFields()
    }

    /** Takes [typed] as the hour field's text, leaving the minute field untouched; the hour follows
     *  when the text isn't empty. */
    fun typeHour(typed: TextFieldValue) {
        hourText = typed
        // An empty field keeps the previous hour, so clearing the text does not change the time.
        // The text is stored as typed so the user can keep typing.
        if (typed.text.isNotEmpty()) hour = typedHour(typedNumber(typed.text), mode)
        keepAfterStart()
    }

    /** Takes [typed] as the minute field's text, leaving the hour field untouched; the minute
     *  follows when the text isn't empty, capped at 59. */
    fun typeMinute(typed: TextFieldValue) {
        minuteText = typed
        // The text may read above 59 while the value is capped: "75" keeps its text but sets
        // minute to 59.
        if (typed.text.isNotEmpty()) minute = typedNumber(typed.text).coerceAtMost(59)
        keepAfterStart()
    }

    /** Picks [value] for the dial's current unit. */
    fun pick(value: Int) {
        // Picking on the dial takes the edit off the keyboard.
        typing = null
        // The value is stored as given, with no conversion through mode.
        if (unit == DialUnit.Hour) hour = value else minute = value
        keepAfterStart()
        showFields()
    }

    /** On release, moves the dial from hours to minutes. */
    fun release() {
        // Releasing while on minutes changes nothing.
        if (unit == DialUnit.Hour) unit = DialUnit.Minute
    }

    // ---- field editing ----

    /** Starts keyboard entry into [which], with both fields' text selected. */
    fun startTyping(which: DialUnit) {
        unit = which
        typing = which
        // Selecting all lets the next keystroke replace the field.
        showFields(selectAll = true)
    }

    /** A keyboard edit of the hour field, kept to at most two digits. Two digits move on to the
     *  minutes, selected. */
    fun typeHourDigits(typed: TextFieldValue) {
        // Edits arriving for a field that is not being typed into are dropped.
        if (typing != DialUnit.Hour) return
        val digits = digitsOnly(typed)
        typeHour(digits)
        // startTyping rewrites both fields, so the hour text is reformatted in mode when the
        // minutes take over.
        if (digits.text.length == 2) startTyping(DialUnit.Minute)
    }

    fun typeMinuteDigits(typed: TextFieldValue) {
        if (typing != DialUnit.Minute) return
        typeMinute(digitsOnly(typed))
    }

    /** Ends keyboard entry and refreshes both fields without selection. */
    fun stopTyping() {
        // Returns early so the fields are not reformatted when no typing was in progress.
        if (typing == null) return
        typing = null
        showFields()
    }

    // ---- stepping ----

    /** Steps the hour by [delta], wrapping at 24; the day offset is not changed. */
    fun nudgeHour(delta: Int) {
        // mod keeps the result in 0..23 for negative deltas: 0 - 1 gives 23.
        hour = (hour + delta).mod(24)
        // Keep AM/PM in step with the new hour.
        if (mode != ClockMode.TwentyFour) mode = ClockMode.opening(mode, hour)
        keepAfterStart()
        showFields(selectAll = true)
    }

    /** Steps the minutes by [delta], carrying over into the hour and wrapping at midnight. */
    fun nudgeMinute(delta: Int) {
        // Wraps without touching offset. At 23:50 + 15 the total is 1445 mod 1440 = 5, giving
        // 00:05. At 00:10 - 20 the total is -10 mod 1440 = 1430, giving 23:50.
        val total = (hour * 60 + minute + delta).mod(24 * 60)
        hour = total / 60
        minute = total % 60
        if (mode != ClockMode.TwentyFour) mode = ClockMode.opening(mode, hour)
        keepAfterStart()
        showFields(selectAll = true)
    }

    /** The offset after moving [step] days, clamped and kept no lower than [leastOffset]; what
     *  [stepOffset] sets. */
    fun offsetAfter(step: Int): Int =
        clampDayOffset(offset + step, offsetMode, maxOffset).coerceAtLeast(leastOffset())

    /** The earliest offset that keeps the entered time after [endsAfter]; no bound without one. */
    private fun leastOffset(): Int =
        endsAfter?.let { earliestEndOffset(LocalTime(hour, minute), it) } ?: Int.MIN_VALUE

    /** Raises the offset to [leastOffset] when days are allowed. */
    private fun keepAfterStart() {
        // With no endsAfter the bound is Int.MIN_VALUE, so nothing changes. When days are not
        // allowed, offset is left alone and result reports 0.
        if (offsetMode != DayOffsetMode.DONT_ALLOW_DAYS) offset = offset.coerceAtLeast(leastOffset())
    }

    /** Moves the day offset by [step] days. */
    fun stepOffset(step: Int) {
        // The lower bound from leastOffset is applied after the clamp, so it wins even when it
        // exceeds what clampDayOffset allows.
        offset = offsetAfter(step)
    }

    /** Refreshes both fields from [hour] in [mode] and [minute] as two digits; selected in full when
     *  [selectAll], otherwise with the hour's cursor at the end. */
    fun showFields(selectAll: Boolean = false) {
        // Copies the existing hour field so that only its text and selection are replaced.
        val field = hourText.copy(text = hourFieldText(hour, mode))
        hourText = if (selectAll) field.allSelected() else atEnd(field)
        minuteText = twoDigitField(minute, selectAll)
    }

    /** The field with the cursor at the end. */
    private fun atEnd(value: TextFieldValue) = value.copy(selection = TextRange(value.text.length))

    /** Keeps at most the first two digits, with the cursor clamped to them. */
    private fun digitsOnly(value: TextFieldValue): TextFieldValue {
        // "1a23" keeps "12", and a cursor at 4 is clamped to 2.
        val digits = value.text.filter(Char::isDigit).take(2)
        return TextFieldValue(digits, TextRange(value.selection.end.coerceAtMost(digits.length)))
    }
}
