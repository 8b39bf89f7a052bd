package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalTime

private val WEEK = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri")
private val WEEKEND = listOf("Sat", "Sun")

/**
 * Encodes the within-day composer into its DSL pattern, or `null` when the "between" window is an empty or
 * inverted range. `Hourly`/`Minutely` carry their per-day window inside the token (`Hourly(09:00..17:00)`).
 * A restricted weekday selection is appended as an inline `__&__` restriction (`__&__WD`, `__&__WE`,
 * `__&__Mon`), or, for any other multi-day set, written as a brace pattern excluding the unselected days
 * (`{Hourly, !Sat, !Sun}`). An empty or full week emits the bare token.
 *
 * When [isException] is true the weekday set is dropped and the pattern is the bare `!`-token.
 */
fun buildWithinDayDsl(state: CycleComposerState, isException: Boolean): Pattern? {
    // The window must move forward within the day; an equal or inverted range can't be encoded.
    if (state.betweenTimes && state.to <= state.from) return null
    val core = withinDayCore(state)
    // Duplicates collapse in the set, so a list naming all seven days counts as the whole week and
    // gets no restriction, the same as an empty list.
    val days = state.days.toSet().takeIf { it.isNotEmpty() && it.size != WEEK.size } // null => whole week
    if (isException) {
        // weekday set not valid in a `!`-exception context — window-only
        return Pattern(dsl = "!$core", text = withinDayText(state.copy(days = emptyList())), composerType = ComposerType.CYCLE)
    }
    val dsl = when {
        days == null -> core // no restriction — plain every-day window
        days == WEEKDAYS.toSet() -> "${core}__&__WD" // weekdays shortcut
        days == WEEKEND.toSet() -> "${core}__&__WE" // weekend shortcut
        days.size == 1 -> "${core}__&__${days.single()}" // single weekday restriction
        else -> "{${(listOf(core) + WEEK.filterNot { it in days }.map { "!$it" }).joinToString(", ")}}" // arbitrary multi-weekday restriction
    }
    return Pattern(dsl = dsl, text = withinDayText(state), composerType = ComposerType.CYCLE)
}

/**
 * The `Hourly`/`Minutely` token, e.g. `Hourly`, `Minutely15`, `Hourly2(09:00..17:00)` — the window is only
 * included when [CycleComposerState.betweenTimes] is set.
 */
private fun withinDayCore(state: CycleComposerState): String {
    val unit = if (state.unit == "hour") "Hourly" else "Minutely"
    // An interval of 1 is left out (`Hourly`, not `Hourly1`). parseCore maps missing digits back
    // to 1, so the pattern round-trips.
    val n = if (state.interval == 1) "" else "${state.interval}"
    val window = if (state.betweenTimes) "(${clock(state.from)}..${clock(state.to)})" else ""
    return "$unit$n$window"
}

/** The within-day summary text, derived from the composer state. */
fun withinDayText(state: CycleComposerState): String {
    val unit = if (state.unit == "hour") "hour" else "minute"
    val freq = if (state.interval == 1) "Every $unit" else "Every ${state.interval} ${unit}s"
    val range = if (state.betweenTimes) "${clock(state.from)} to ${clock(state.to)}" else "around the clock"
    val days = state.days.toSet()
    val scope = when {
        days.isEmpty() || days.size == WEEK.size -> null // no restriction — don't mention days
        days == WEEKDAYS.toSet() -> "weekdays"
        days == WEEKEND.toSet() -> "weekends"
        else -> {
            val selected = WEEK.filter { it in days }
            // Mon, Wed, Fri gives "Mon, Wed & Fri".
            if (selected.size == 1) "${selected.single()} only" else selected.dropLast(1).joinToString(", ") + " & " + selected.last()
        }
    }
    // The null scope is dropped, e.g. "Every 2 hours, 09:00 to 17:00, weekdays".
    return listOfNotNull(freq, range, scope).joinToString(", ")
}

/**
 * Toggles [token] (a weekday `Mon`..`Sun` or a `WD`/`WE` shortcut) against the weekday selection and returns
 * the result in `Mon`..`Sun` order. A shortcut clears the selection if it already matches exactly, otherwise
 * replaces it; a single day is added or removed.
 */
fun toggledWithinDayDays(days: List<String>, token: String): List<String> {
    val tokens = when (token) {
        "WD" -> WEEKDAYS
        "WE" -> WEEKEND
        else -> listOf(token)
    }
    val current = days.toSet()
    val next = if (token == "WD" || token == "WE") {
        // With Mon alone selected, `WD` replaces it with Mon..Fri. With Mon..Fri already selected,
        // `WD` clears it.
        if (current == tokens.toSet()) emptySet() else tokens.toSet()
    } else {
        if (token in current) current - token else current + token
    }
    // The result is always in Mon..Sun order. Tokens outside WEEK are dropped.
    return WEEK.filter { it in next }
}

/**
 * The selected [days] as chips, followed by the `WD`/`WE` shortcut when the selection is exactly the
 * weekdays or the weekend.
 */
fun withinDayChips(days: List<String>): List<String> {
    return days + listOfNotNull(
        if (days.toSet() == WEEKDAYS.toSet()) "WD" else null,
        if (days.toSet() == WEEKEND.toSet()) "WE" else null,
    )
}

/**
 * Seeds a composer from a stored CYCLE [dsl], or `null` when it can't be represented.
 *
 * Period units (`Day`/`Weekly`/`Monthly`/`Yearly`) map directly to a unit and interval. Otherwise the core
 * `Hourly`/`Minutely` token, with its optional `(HH:MM..HH:MM)` window, may be followed by a
 * `__&__<Weekday>`/`__&__WD`/`__&__WE` restriction, or wrapped in a brace pattern (`{Hourly, !Sat}`) whose
 * `!`-clauses exclude weekdays.
 */
fun parseCycleComposerState(dsl: String): CycleComposerState? {
    // Only one leading `!` is removed.
    val trimmed = dsl.trim().removePrefix("!") // a leading `!` (exception) is ignored
    DAY_UNITS.matchEntire(trimmed)?.let { m ->
        val unit = when (m.groupValues[1]) {
            "Day" -> "day"
            "Weekly" -> "week"
            "Monthly" -> "month"
            else -> "year"
        }
        // Missing digits mean 1, e.g. `Weekly` gives week/1 and `Monthly3` gives month/3.
        return CycleComposerState(unit = unit, interval = m.groupValues[2].toIntOrNull() ?: 1)
    }
    if (trimmed.startsWith("{") && trimmed.endsWith("}")) { // weekday micro-pattern `{ Hourly, !Sat, !Sun }`
        val clauses = trimmed.removePrefix("{").removeSuffix("}").split(",").map { it.trim() }
        val boxes = clauses.drop(1)
        // Every clause after the core must be `!` plus a weekday. A brace pattern with no
        // exclusions is rejected.
        if (boxes.isEmpty() || boxes.any { it.removePrefix("!") !in WEEK || !it.startsWith("!") }) return null
        val core = parseCore(clauses.first()) ?: return null
        // The kept days come back in Mon..Sun order. Excluding all seven days gives an empty list,
        // which builds back as the bare token.
        return core.copy(days = WEEK.filterNot { "!$it" in boxes })
    }
    // `Hourly__&__WD` splits into `Hourly` and `WD`. Three or more parts are rejected below.
    val parts = trimmed.split("__&__") // `core` or `core__&__<restriction>`
    val core = parseCore(parts[0]) ?: return null
    return when (parts.size) {
        1 -> core // every day — no restriction
        2 -> when (val r = parts[1]) {
            "WD" -> core.copy(days = WEEKDAYS)
            "WE" -> core.copy(days = WEEKEND)
            in WEEK -> core.copy(days = listOf(r))
            else -> null // unknown restriction
        }
        else -> null // multi-conjunct restriction is not supported
    }
}

private fun parseCore(core: String): CycleComposerState? {
    val m = CORE.matchEntire(core) ?: return null
    val unit = when (m.groupValues[1]) {
        "Hourly" -> "hour"
        else -> "minute"
    }
    val interval = m.groupValues[2].toIntOrNull() ?: 1
    // In Kotlin, an optional group that did not match yields an empty string in groupValues.
    val between = m.groupValues[3].isNotEmpty()
    // With no window in the token, from/to still default to 09:00 and 17:00 while betweenTimes
    // stays false.
    val from = if (m.groupValues[3].isEmpty()) LocalTime(9, 0) else LocalTime.parse(m.groupValues[3])
    val to = if (m.groupValues[4].isEmpty()) LocalTime(17, 0) else LocalTime.parse(m.groupValues[4])
    return CycleComposerState(unit = unit, interval = interval, betweenTimes = between, from = from, to = to)
}

/**
 * Zero-padded to HH:MM so that CORE's `\d{2}:\d{2}` can read the window back, e.g. 9:05 becomes
 * `09:05`.
 */
private fun clock(t: LocalTime) = "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"

// Within-day re-entry matchers. Period units are bare keywords (`Day`/`Weekly`/`Monthly`/`Yearly`); within-day
// units carry an optional per-day window in parentheses.
private val CORE = Regex("""^(Hourly|Minutely)(\d*)(?:\((\d{2}:\d{2})\.\.(\d{2}:\d{2})\))?$""")
private val DAY_UNITS = Regex("""^(Day|Weekly|Monthly|Yearly)(\d*)$""")
