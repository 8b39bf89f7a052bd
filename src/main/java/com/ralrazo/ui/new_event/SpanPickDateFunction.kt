/*
 * Adapts the picker's pick call to a callback that takes a LocalDate.
 */
package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate

private class SpanPickDateFunction(private val picker: SpanPickerState) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        picker.pick(date)
    }
}
