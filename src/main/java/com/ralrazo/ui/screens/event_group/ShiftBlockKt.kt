@file:JvmName("ShiftBlockKt")

package com.ralrazo.ui.screens.event_group

import com.ralrazo.models.EventSeries
import com.ralrazo.models.time

const val BlockTint = .26f

/* A shift's finish time as "HH:mm": start plus duration, wrapped past
   midnight. */
fun EventSeries.endsAt(): String {
    val startMin = time.hour * 60 + time.minute
    // floorMod wraps past midnight: 22:00 plus 180 minutes gives 1500, then 60, shown as "01:00".
    val endMin = Math.floorMod(startMin + duration.toTotalMinutes(), 1440)
    fun stamp(m: Int) = "${(m / 60).toString().padStart(2, '0')}:${(m % 60).toString().padStart(2, '0')}"
    return stamp(endMin)
}
