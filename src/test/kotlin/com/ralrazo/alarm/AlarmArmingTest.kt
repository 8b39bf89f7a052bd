package com.ralrazo.alarm

import com.example.cal.RuleOutput
import com.ralrazo.models.ScheduledAlert
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AlarmArmingTest {
    private fun alert(eventId: String, at: Long) =
        ScheduledAlert(eventId, "a", eventId, at, RuleOutput(LocalDate(2026, 6, 1)))

    @Test
    fun budgetArmsTheSoonestAndWakesBeforeTheLastArmed() {
        val candidates = listOf(alert("c", 3_600_000), alert("a", 1_000_000), alert("b", 2_000_000))
        val chosen = AlarmBudget.soonest(candidates, 2)
        assertEquals(listOf("a", "b"), chosen.map { it.eventId })
        assertEquals(2_000_000 - AlarmBudget.TOP_UP_LEAD_MILLIS, AlarmBudget.topUpAt(candidates, chosen))
        // Everything fits, or nothing may be armed: no top-up.
        assertNull(AlarmBudget.topUpAt(candidates, AlarmBudget.soonest(candidates, 5)))
        assertNull(AlarmBudget.topUpAt(candidates, AlarmBudget.soonest(candidates, 0)))
    }

    @Test
    fun afterFiringArmsTheNextOrRingsItLateOrSkipsAhead() {
        val times = listOf(1_000L, 5_000L, 900_000L, 2_000_000L)
        val nextFrom = { from: Long -> times.firstOrNull { it >= from }?.let { alert("e", it) } }

        assertEquals(NextStep.Arm(alert("e", 5_000)), nextAfterFiring(1_000, 2_000, nextFrom))
        // Missed by no more than the late limit: ring it late.
        assertEquals(NextStep.RingLate(alert("e", 5_000)), nextAfterFiring(1_000, 5_000 + RING_LATE_LIMIT_MS, nextFrom))
        // Missed by more: skip to the first one after now.
        assertEquals(NextStep.Arm(alert("e", 900_000)), nextAfterFiring(1_000, 5_001 + RING_LATE_LIMIT_MS, nextFrom))
        // Unknown firing time: the next after now.
        assertEquals(NextStep.Arm(alert("e", 2_000_000)), nextAfterFiring(null, 900_000, nextFrom))
        assertEquals(NextStep.Nothing, nextAfterFiring(2_000_000, 2_000_001, nextFrom))
    }
}
