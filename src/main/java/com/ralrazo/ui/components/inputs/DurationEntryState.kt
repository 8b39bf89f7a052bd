package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

import com.ralrazo.data_classes.Duration

/**
 * Days live only in settled. The hour and minute boxes hold raw text until a leave, nudge or day
 * step rewrites them.
 */
internal class DurationEntryState(initial: Duration, val limits: DurationLimits) {
    /**
     * Only show changes this, and it always rewrites both boxes with it.
     */
    var settled by mutableStateOf(initial)
        private set

    var hours: TextFieldValue by mutableStateOf(twoDigitField(initial.hours))
    var minutes: TextFieldValue by mutableStateOf(twoDigitField(initial.minutes))

    /** The field that has focus, if any. */
    var focused by mutableStateOf<DurationPart?>(null)

    /** What the fields read as right now, whether or not leaving them has normalized the box. */
    fun typed(): Duration = settle(settled.days, typedNumber(hours.text), typedNumber(minutes.text), limits)

    /** Normalizes what the user typed: 4:65 becomes 5:05. */
    fun leaveField() = show(typed())

    /** One step from a spin button, measured from what the fields read at that moment. */
    fun nudge(part: DurationPart, delta: Int) = show(
        if (part == DurationPart.Hours) nudgeHours(typed(), delta, limits) else nudgeMinutes(typed(), delta, limits),
        selectAll = true,
    )

    /** Moves the day count. */
    fun addDays(delta: Int) = show(stepDays(typed(), delta, limits))

    /**
     * Rewrites both boxes from the value just stored so they match settled again.
     */
    private fun show(duration: Duration, selectAll: Boolean = false) {
        settled = duration
        hours = twoDigitField(duration.hours, selectAll)
        minutes = twoDigitField(duration.minutes, selectAll)
    }
}
