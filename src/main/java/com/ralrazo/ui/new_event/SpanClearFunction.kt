/*
 * Adapts the picker's clear call to a no-argument callback object.
 */
package com.ralrazo.ui.new_event

private class SpanClearFunction(private val picker: SpanPickerState) : () -> Unit {
    override fun invoke() = picker.clear()
}
