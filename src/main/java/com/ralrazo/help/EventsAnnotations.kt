/*
 * Holds the help content for the events screen: text labels keyed by the screen part they explain,
 * and sample card parts that a given card may or may not show. Each label pairs an explanation,
 * which marks emphasis with **, with a dotted key string such as events.date, and may add icon
 * lines and a note. A sample's beside list reuses label keys such as times and marks. couldAppear
 * takes the keys of parts already present and returns the samples for the rest, keeping the order
 * of the list. Both the labels and that function reach ScreenAnnotations through screen.
 */
package com.ralrazo.help

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_check
import obnotor.composeapp.generated.resources.calendar_clock
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.calendar_range
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat

/**
 * A single instance whose properties are set up once, top to bottom, on first access.
 */
object EventsAnnotations {

    // — card parts —
    object CardPart {
        /**
         * These strings are the keys callers put in the set given to couldAppear. For example, the
         * set {"overdue", "countdown"} yields only the ×24 and Inner events samples, in that
         * order, and an empty set yields all four.
         */
        const val Overdue = "overdue"
        const val TimesInDay = "times-in-day"
        const val Countdown = "countdown"
        const val InnerEvents = "inner-events"
        /**
         * This key and the three below it have no sample in the list, so adding them to the set
         * leaves the result unchanged.
         */
        const val Place = "place"
        const val Tags = "tags"
        const val Repeats = "repeats"
        const val Alerts = "alerts"
    }

    // — labels — one per part of the events screen.
    val labels = mapOf(
        "upcoming-past" to AnnotationLabel(
            "Items move across to **Past** as they end, while you watch.",
            "events.upcoming-past",
        ),
        "gutter" to AnnotationLabel(
            "How far off it is.",
            "events.date",
        ),
        "kind" to AnnotationLabel(
            "What kind of item it is:",
            "list.event-card",
            lines = listOf(
                IconLine(Res.drawable.calendar_days, "Event"),
                IconLine(Res.drawable.bell, "Reminder"),
                IconLine(Res.drawable.calendar_check, "Deadline"),
                IconLine(Res.drawable.calendar_range, "Time Period"),
                IconLine(Res.drawable.calendar_clock, "Shift"),
            ),
        ),
        "times" to AnnotationLabel(
            "When it starts and ends. An end earlier than the start, like 22:00–06:00, is the next morning.",
            "list.event-card",
            note =
                "A reminder or deadline shows one time. A time period shows how many days, and its last day.",
        ),
        "length" to AnnotationLabel(
            "How long it lasts. On the night the clocks change it counts the real hours, so 00:30–04:30 can be 3h or 5h.",
            "list.event-card",
        ),
        "place" to AnnotationLabel(
            "Where it is. Open the item for the map, the room and the floor.",
            "page.location",
        ),
        "tag" to AnnotationLabel(
            "Its tags: labels like Work or Family. Show only one tag from **Filters**.",
            "filters.tag",
        ),
        "marks" to AnnotationLabel(
            "What the marks mean:",
            "list.event-card",
            lines = listOf(
                IconLine(Res.drawable.repeat, "Repeats"),
                IconLine(Res.drawable.alarm, "Has alerts"),
                IconLine(Res.drawable.nested_squares, "Has inner events"),
            ),
            note = "A number beside one says how many.",
        ),
        "delete" to AnnotationLabel(
            "Delete. A repeating one asks: this day, or every day.",
            "list.delete",
        ),
        "filters" to AnnotationLabel(
            "Search lives here. It matches meaning and sound too: **exercise** finds Gym.",
            "filters.tray",
        ),
    )

    // — could appear —
    // One sample per optional part, keyed by the part it stands for.
    private val all: List<Pair<String, CouldAppear>> = listOf(
        CardPart.Overdue to CouldAppear(
            sample = CouldAppearSample.Chip("OVERDUE"),
            where = "beside the name.",
            what = "A deadline that passed without being done.",
            beside = listOf("title"),
        ),
        CardPart.TimesInDay to CouldAppear(
            sample = CouldAppearSample.Words("×24"),
            where = "beside the name.",
            what = "It happens 24 times that day. An arrow on the right lists the times.",
            beside = listOf("title"),
        ),
        CardPart.Countdown to CouldAppear(
            sample = CouldAppearSample.Words("Due in 2h 47m"),
            where = "after the time.",
            what = "A deadline, counting down.",
            beside = listOf("length", "times"),
        ),
        CardPart.InnerEvents to CouldAppear(
            sample = CouldAppearSample.Words("Inner events"),
            where = "with the marks.",
            what = "Things inside it, like a stand-up inside Work.",
            beside = listOf("marks"),
            before = true,
        ),
    )

    /** The optional parts whose keys are not in [shown]. */
    fun couldAppear(shown: Set<String>): List<CouldAppear> =
        all.filter { it.first !in shown }.map { it.second }

    /**
     * This line is declared last because object properties initialise in declaration order, so
     * placed above labels it would pass a map that is still null. The function reference filters
     * against whatever set each call supplies.
     */
    val screen = ScreenAnnotations(labels, ::couldAppear)
}
