@file:JvmName("RangeSelectionKt")

package com.ralrazo.ui.components.date_range

/**
 * The instruction line for [selection]: the problem if a keystroke was refused, a prompt for the
 * start while none is chosen, and otherwise the day count with a prompt for the next tap.
 */
internal fun rangeCardPrompt(selection: RangeSelection): RangeCardPrompt {
    val problem = selection.problem
    return when {
        // A refusal outranks every other prompt, even before a start is chosen.
        problem != null -> RangeCardPrompt(null, problem.message, true, selection.start != null)
        selection.start == null -> RangeCardPrompt(null, "Tap the start date", false, false)
        else -> {
            // Null until the end is set; for example 1 gives "1 day" and 3 gives "3 days".
            val length = selection.lengthInDays?.let {
                if (it == 1) "1 day" else "$it days"
            }
            RangeCardPrompt(length, "Next tap sets", false, true)
        }
    }
}
