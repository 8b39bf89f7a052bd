package com.ralrazo.models

/** The views an item can be shown or hidden in. */
enum class CalendarView {
    MONTH,
    WEEK,
    DAY,
    EVENTS,
}

/** Whether an item shows in one view; [INHERIT] takes the value from its tags or base. */
enum class Visibility {
    VISIBLE,
    HIDDEN,
    INHERIT,
}

/** Whether an item shows in each view. */
data class ViewVisibility(
    val month: Visibility = Visibility.VISIBLE,
    val week: Visibility = Visibility.VISIBLE,
    val day: Visibility = Visibility.VISIBLE,
    val events: Visibility = Visibility.VISIBLE,
) {
    operator fun get(view: CalendarView): Visibility = when (view) {
        CalendarView.MONTH -> month
        CalendarView.WEEK -> week
        CalendarView.DAY -> day
        CalendarView.EVENTS -> events
    }

    /** A copy with [view] set to [visibility]. */
    fun with(view: CalendarView, visibility: Visibility): ViewVisibility = when (view) {
        CalendarView.MONTH -> copy(month = visibility)
        CalendarView.WEEK -> copy(week = visibility)
        CalendarView.DAY -> copy(day = visibility)
        CalendarView.EVENTS -> copy(events = visibility)
    }

    /** Each view with its value, in view order. */
    fun all(): List<Pair<CalendarView, Visibility>> = CalendarView.entries.map { it to get(it) }

    companion object {
        val ALL_VISIBLE = ViewVisibility()
        val ALL_INHERIT = ViewVisibility(Visibility.INHERIT, Visibility.INHERIT, Visibility.INHERIT, Visibility.INHERIT)
    }
}

/** The inheriting views take [base]'s values; set ones stay. */
fun ViewVisibility.settledAgainst(base: ViewVisibility): ViewVisibility =
    CalendarView.entries.fold(this) { settled, view ->
        if (get(view) == Visibility.INHERIT) settled.with(view, base[view]) else settled
    }
