package com.ralrazo.ui.screens

import androidx.compose.ui.unit.Dp

/**
 * A marker with both its true centre and the centre it is drawn at, and what it should say.
 *
 * [shown] is how many markers the label is counting.
 *
 * [trueX] is where the marker really sits; [x] is where it is drawn.
 *
 * [labelStart] and [labelWidth] are where the label was placed.
 */
internal class PlacedMarker(
    val marker: StripMarker,
    val shown: Int,
    val trueX: Dp,
    val x: Dp,
    val lines: List<String>,
    val labelStart: Dp,
    val labelWidth: Dp,
)
