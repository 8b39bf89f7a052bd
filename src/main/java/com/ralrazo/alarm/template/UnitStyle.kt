/*
 * Selects how durations are worded; fromToken matches a token ignoring case and returns null if it
 * is unrecognised.
 */
package com.ralrazo.alarm.template

enum class UnitStyle {
    Long,
    Short,
    Compact,
    Clock;

    companion object {
        fun fromToken(token: String): UnitStyle? = when (token.lowercase()) {
            "long" -> Long
            "short" -> Short
            "compact" -> Compact
            "clock" -> Clock
            else -> null
        }
    }
}
