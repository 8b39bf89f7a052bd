/*
 * Anchors an alert to an event's start or end, or to a set time, each with a two-line short label
 * and a field label.
 */
package com.ralrazo.ui.screens

enum class AlertAnchor(
    val short: String,
    val fieldLabel: String,
) {
    BeforeStart("Before\nStart", "TIME BEFORE EVENT STARTS"),
    AfterStart("After\nStart", "TIME AFTER EVENT STARTS"),
    BeforeEnd("Before\nEnd", "TIME BEFORE EVENT ENDS"),
    AfterEnd("After\nEnd", "TIME AFTER EVENT ENDS"),
    SetTime("Set\nTime", "TIME"),
}
