package com.ralrazo.notificationhistory

import androidx.compose.ui.graphics.Color

/**
 * One weighted line in a history row.
 *
 * @property faded grayed-out line; `false` is full weight.
 * @property opens whether tapping the line opens it.
 */
data class ItemLine(
    val title: String,
    val calendar: String?,
    val colour: Color?,
    val detail: String,
    val faded: Boolean,
    val opens: Boolean,
)
