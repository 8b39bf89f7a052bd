package com.ralrazo.navigation

import com.ralrazo.CalendarViewMode
import com.ralrazo.Tab
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AppRoutesTest {
    private val day = LocalDate(2026, 12, 5)
    private val lunch = EventLink.of("event-42", "Lunch with Sam")

    @Test
    fun everyAddressFormReadsBackToItsRoute() {
        val routes = listOf(
            AppRoute.Home,
            AppRoute.Calendar(CalendarViewMode.Month, LocalDate(2026, 12, 1)),
            AppRoute.Calendar(CalendarViewMode.Week, day),
            AppRoute.Calendar(CalendarViewMode.Day, day),
            AppRoute.Calendar(CalendarViewMode.Year, LocalDate(2026, 1, 1)),
            AppRoute.Events,
            AppRoute.Occurrence(day, lunch),
            AppRoute.Occurrence(day, lunch, LocalTime(9, 30)),
            AppRoute.Group(lunch),
            AppRoute.Page(Tab.SyncServer),
            AppRoute.Form(AppRoute.Home, AppRoute.FormKind.New),
            AppRoute.Form(AppRoute.Occurrence(day, lunch), AppRoute.FormKind.Edit),
            AppRoute.Form(AppRoute.Calendar(CalendarViewMode.Week, day), AppRoute.FormKind.NewGroup),
        )
        for (route in routes) assertEquals(route, AppRoutes.parse(AppRoutes.format(route)), AppRoutes.format(route))
        assertEquals("/2026-12-05T09:30/lunch-with-sam?${lunch.token}",
            AppRoutes.format(AppRoute.Occurrence(day, lunch, LocalTime(9, 30))))
        assertEquals("/sync-server", AppRoutes.format(AppRoute.Page(Tab.SyncServer)))
    }

    @Test
    fun shorthandAndLooseAddressesAreRead() {
        // A bare date is the day view, a month or year keeps only its start, and slashes, case and
        // escapes are forgiven.
        assertEquals(AppRoute.Calendar(CalendarViewMode.Day, day), AppRoutes.parse("2026-12-05"))
        assertEquals(AppRoute.Calendar(CalendarViewMode.Month, LocalDate(2026, 12, 1)), AppRoutes.parse("/month/2026-12/"))
        assertEquals(AppRoute.Page(Tab.DeveloperLogs), AppRoutes.parse("//Developer-Logs"))
        assertEquals(AppRoute.Group(EventLink("caf\u00e9-night", null)), AppRoutes.parse("/group/Caf%C3%A9+Night"))
        // A tick with no time is a date, so it opens the occurrence without a tick.
        assertEquals(AppRoute.Occurrence(day, lunch), AppRoutes.parse("/2026-12-05/Lunch-With-Sam?${lunch.token!!.uppercase()}"))
    }

    @Test
    fun unknownOrIncompleteAddressesGiveNothing() {
        assertNull(AppRoutes.parse("/edit"))            // a form needs a route in front, except new
        assertNull(AppRoutes.parse("/nowhere/edit"))    // a bad route in front spoils the form
        assertNull(AppRoutes.parse("/calendar"))        // not a named page
        assertNull(AppRoutes.parse("/month/2026-13"))
        assertNull(AppRoutes.parse("/week/2026-12-05/extra"))
        assertEquals(AppRoute.Form(AppRoute.Home, AppRoute.FormKind.NewGroup), AppRoutes.parse("new-group"))
    }
}
