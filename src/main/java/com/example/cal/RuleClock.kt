package com.example.cal

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** The engine's source of "today", used for wording relative to now. */
fun interface RuleClock {
    fun today(): LocalDate

    companion object {
        /** Today in the system's zone. */
        val DEFAULT: RuleClock = RuleClock { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    }
}
