package com.ralrazo.ui.screens.base_event

/** One cell of the countdown strip, for example `2 DAYS`. */
data class CountdownSegment(val value: Int, val unit: String)
