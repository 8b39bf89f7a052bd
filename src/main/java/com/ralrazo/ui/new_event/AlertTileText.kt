package com.ralrazo.ui.new_event

/**
 * What an alerts tile shows: the primary [value] line, an optional [caption] with
 * secondary detail, and a [badge] holding the total alert count (null when zero).
 */
data class AlertTileText(val value: String, val caption: String?, val badge: String?)
