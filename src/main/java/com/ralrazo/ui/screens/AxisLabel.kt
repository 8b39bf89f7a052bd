package com.ralrazo.ui.screens

/** Achsenbeschriftung: Index, linke Position und ob sie nach innen verschoben wurde. */
private class AxisLabel(val index: Int, val left: Float, val pushedIn: Boolean)
