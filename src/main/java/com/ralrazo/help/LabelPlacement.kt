package com.ralrazo.help

import androidx.compose.ui.geometry.Offset

/** Where a label is drawn: its top-left and whether it is placed below. */
data class LabelPlacement(val topLeft: Offset, val below: Boolean)
