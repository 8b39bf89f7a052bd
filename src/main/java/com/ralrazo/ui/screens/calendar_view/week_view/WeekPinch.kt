/*
 * Groups three callbacks for a pinch: start with focal fraction, zoom updates and end.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

class WeekPinch(
    val onStart: (focalFraction: Float) -> Unit,
    val onPinch: (zoom: Float, focalFraction: Float) -> Unit,
    val onEnd: () -> Unit,
)
