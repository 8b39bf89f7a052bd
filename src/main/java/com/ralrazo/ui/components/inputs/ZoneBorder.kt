package com.ralrazo.ui.components.inputs

/** UTC offset, clock format and optional sunlight data of a zone. */
class ZoneBorder(val offsetMinutes: Int, val uses12Hour: Boolean, val sunlight: DaySunlight?)
