/*
 * Pairs an optional day string with a required rest string.
 */
package com.ralrazo.ui.screens.event_group

data class PointerHint(val day: String?, val rest: String)
