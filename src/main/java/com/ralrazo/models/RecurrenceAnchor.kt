package com.ralrazo.models

/**
 * Where a repeating item counts its next occurrence from: its schedule, or the moment the last
 * occurrence was done ("every 3 days after I water the plants").
 */
enum class RecurrenceAnchor {
    OnSchedule,
    AfterCompletion,
}
