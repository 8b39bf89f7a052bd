/*
 * Adapts the picker's close call to a no-argument callback object.
 */
package com.ralrazo.ui.new_event

private class SpanCloseFunction(private val picker: SpanPickerState) : () -> Unit {
    override fun invoke() = picker.close()
}
