/*
 * Chooses where a week scroll offset comes to rest after a fling: projected offsets inside a week
 * are kept, while ones in the gap past a week's foot snap to that foot or to an adjacent week
 * start.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import kotlin.math.floor

object WeekSnap {

    fun restingPlace(
        from: Float,
        projected: Float,
        velocity: Float,
        weekHeight: Float,
        visibleHeight: Float,
    ): Float {
        // Part of the week that can scroll while staying inside the visible area.
        val inside = (weekHeight - visibleHeight).coerceAtLeast(0f)
        // Gap between the foot position and the next week's start; it equals visibleHeight when
        // the week is taller, else weekHeight.
        val between = weekHeight - inside
        val monday = floor(from / weekHeight) * weekHeight
        val sundayAtFoot = monday + inside

        // Example: week 1000 and visible 400 give monday 2000 and foot 2600; from 2650 is 0.125
        // through, so a slow release returns to 2600.
        if (from > sundayAtFoot) {
            val through = (from - sundayAtFoot) / between
            return if (goesOn(velocity, through > .5f)) monday + weekHeight else sundayAtFoot
        }
        return when {
            projected > sundayAtFoot -> {
                val past = projected - sundayAtFoot
                if (goesOn(velocity, past > between / 2)) monday + weekHeight else sundayAtFoot
            }
            projected < monday -> {
                val before = monday - projected
                // monday - between is the previous week's foot position.
                if (goesOn(-velocity, before > between / 2)) monday - between else monday
            }
            else -> projected
        }
    }

    // A fast enough fling decides the direction; otherwise the distance does.
    private fun goesOn(velocity: Float, farEnough: Boolean): Boolean =
        when {
            velocity > 1200f -> true
            velocity < -1200f -> false
            else -> farEnough
        }
}
