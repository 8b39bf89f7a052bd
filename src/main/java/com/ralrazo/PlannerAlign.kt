package com.ralrazo

/**
 * Orientation of the planner.
 */
enum class PlannerAlign {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    FirstOfMonth,
    DaysOfWeek,
    LastOfMonth,
}
