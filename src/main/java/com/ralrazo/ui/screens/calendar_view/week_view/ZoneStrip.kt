package com.ralrazo.ui.screens.calendar_view.week_view

/** One timezone strip. [ticks]: hour-block index → clock label. [zone] = zone id,
 *  or null. */
data class ZoneStrip(
    val zone: String?,
    val ticks: List<Pair<Int, String>>,
)
