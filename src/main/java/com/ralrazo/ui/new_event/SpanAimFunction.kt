/*
 * Adapts the picker's aim call to a (RangeEnd) -> Unit callback object.
 */
package com.ralrazo.ui.new_event

import com.ralrazo.ui.components.date_range.RangeEnd

private class SpanAimFunction(private val picker: SpanPickerState) : (RangeEnd) -> Unit {
    override fun invoke(end: RangeEnd) = picker.aim(end)
}
