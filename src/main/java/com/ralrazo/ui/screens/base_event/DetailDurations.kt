package com.ralrazo.ui.screens.base_event

import com.ralrazo.data_classes.Duration

/**
 * Total length of the duration in minutes.
 */
fun Duration.totalOffsetMinutes(): Int =
    days * 24 * 60 + hours * 60 + minutes
