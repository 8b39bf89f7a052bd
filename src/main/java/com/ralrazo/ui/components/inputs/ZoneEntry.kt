package com.ralrazo.ui.components.inputs

/**
 * One tzdb zone in the picker's enumerated list: its [id], its [city], and its [country] when
 * one is known.
 */
data class ZoneEntry(val id: String, val city: String, val country: String?)
