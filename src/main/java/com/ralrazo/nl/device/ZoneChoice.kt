package com.ralrazo.nl.device

/** A labelled time-zone choice. */
data class ZoneChoice(val label: String, val zone: String)
