package com.ralrazo.ui.new_event

/**
 * A zone name that matches more than one timezone, with the zones it may
 * mean: [TimeZoneChoice.zone] is the zone id, [TimeZoneChoice.label] the
 * name shown for it.
 */
data class TimeZoneQuestion(val said: String, val choices: List<TimeZoneChoice>) {
    /**
     * Repeated zones collapse to their first label. Fewer than two distinct zones gives null, so
     * no question is asked.
     */
    companion object {
        /** A question only when the name is genuinely more than one zone. */
        fun of(said: String, choices: List<TimeZoneChoice>): TimeZoneQuestion? =
            choices.distinctBy { it.zone }.takeIf { it.size >= 2 }
                ?.let { TimeZoneQuestion(said, it) }
    }
}
