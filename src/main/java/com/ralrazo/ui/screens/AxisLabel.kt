package com.ralrazo.ui.screens

/** Achsenbeschriftung: Index, linke Position und ob sie nach innen verschoben wurde. */
internal class AxisLabel(val index: Int, val left: Float, val pushedIn: Boolean)
