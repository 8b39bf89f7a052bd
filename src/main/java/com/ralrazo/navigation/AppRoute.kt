package com.ralrazo.navigation

import com.ralrazo.CalendarViewMode
import com.ralrazo.Tab
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A pure description of where the user is (or is going): the tab, plus any
 * drill-in (occurrence / group) and any modal form (create / edit / group /
 * rota) layered on top of a route.
 */
internal sealed interface AppRoute {
    data object Home : AppRoute

    /**
     * Data class equality compares both fields, so Calendar routes differ when only the mode or
     * only the date changes.
     */
    data class Calendar(
        val mode: CalendarViewMode,
        val date: LocalDate,
    ) : AppRoute

    data object Events : AppRoute

    /**
     * Keyed by date as well as event, so one event's occurrences on different days are separate
     * routes.
     */
    data class Occurrence(
        val date: LocalDate,
        val event: EventLink,
        /**
         * The time tick this occurrence was opened at, or `null` when it was
         * opened without one.
         */
        val tick: LocalTime? = null,
    ) : AppRoute

    data class Group(
        val event: EventLink,
    ) : AppRoute

    data class Page(
        val tab: Tab,
    ) : AppRoute

    /**
     * A modal form layered over [under]. Recursive: a form can itself sit
     * under another [Form].
     */
    data class Form(
        val under: AppRoute,
        val form: FormKind,
    ) : AppRoute

    /**
     * The kinds of modal form that can layer over a route. [segment] is its
     * path segment.
     */
    enum class FormKind(
        val segment: String,
    ) {
        /**
         * Renaming a segment changes the path that form produces.
         */
        New("new"),
        NewGroup("new-group"),
        Edit("edit"),
        Rota("rota"),
    }
}
