/*
 * Assembles the variables a note template can reference for one event occurrence and exposes them
 * to the renderer. Each `buildNoteContext` overload fills a fresh `NoteContext` in a fixed order:
 * event facts, then date facts through `addDateVariables`, then note facts. The richer overload
 * may also add span, variant and inner-event entries. Callers then read the result through
 * `allVariables` for the reference listing, or through `toLiquidMap` for rendering.
 */
package com.ralrazo.notes

import com.ralrazo.helper_extensions.getCurrentLocalDateTime
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * The variable library, as data. [data] maps category → key → entry, so a
 * template references `event.title` and the description shown in the
 * reference lives beside the value it produces. [toLiquidMap] flattens it into the
 * nested map the renderer consumes.
 */
class NoteContext {
    /**
     * Only categories that have received at least one `add` appear here, so an unused category is
     * absent from `toLiquidMap` rather than present as an empty map.
     */
    val data: MutableMap<VariableCategory, MutableMap<String, VariableData>> = mutableMapOf()

    fun add(category: VariableCategory, key: String, value: VariableData) {
        // Adding a key that already exists in a category replaces the earlier entry, so the last
        // write wins.
        val categoryMap = data.getOrPut(category) { mutableMapOf() }
        categoryMap[key] = value
    }

    fun get(category: VariableCategory, key: String): VariableData? = data[category]?.get(key)

    fun getFromPath(path: String): VariableData? {
        val parts = path.split(".")
        // Only exact two-part paths resolve, so "a.b.c" and a path with no dot both give null.
        if (parts.size != 2) return null
        val categoryPrefix = parts[0]
        // The lookup matches on the category's `prefix`, not on the enum name, so an unknown
        // prefix gives null.
        val category = VariableCategory.entries.find { it.prefix == categoryPrefix } ?: return null
        val key = parts[1]
        return get(category, key)
    }

    fun allVariables(): List<TemplateVariable> = data.flatMap { (category, entries) ->
        entries.map { (key, value) ->
            TemplateVariable("${category.prefix}.$key", value.description, value.example)
        }
    }

    /**
     * Projects the library into the nested map Liquid renders against: category
     * prefixes at the root, entries within them, raw values rather than
     * descriptions. Entries without a value are left out.
     */
    fun toLiquidMap(): Map<String, Any?> = data.entries.associate { (category, entries) ->
        category.prefix to entries.mapNotNull { (key, value) -> value.data?.let { key to it } }.toMap()
    }
}

// English month and day names, indexed by the ordinal of kotlinx-datetime's enums.
private val MONTH_NAMES = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/**
 * Indexed by `DayOfWeek.ordinal`, whose first entry is Monday, so the list must keep Monday-first
 * order.
 */
private val DAY_NAMES =
    listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

/**
 * Builds the context from bare values rather than an `EventSeries`, so it carries no duration,
 * tags, start time, span, variant or inner entries.
 */
fun buildNoteContext(
    eventTitle: String,
    isRecurring: Boolean,
    date: LocalDate,
    noteTitle: String,
): NoteContext {
    val ctx = NoteContext()

    ctx.add(VariableCategory.EVENT, "title", VariableData("Name of the event", eventTitle, eventTitle))
    ctx.add(
        VariableCategory.EVENT,
        "is_recurring",
        VariableData(
            "Whether the event repeats",
            isRecurring.toString(),
            isRecurring,
        ),
    )

    // Date entries go in between the event and note entries, and they do not depend on them.
    addDateVariables(ctx, date)

    ctx.add(VariableCategory.NOTE, "title", VariableData("Title of this note", noteTitle, noteTitle))
    ctx.add(VariableCategory.NOTE, "created", VariableData("When this copy was generated", now(), now()))

    return ctx
}

/**
 * [end] is set when [date] labels a Time Period rather than a single day: the
 * contiguous run ends there, inclusive.
 */
fun buildNoteContext(
    event: EventSeries,
    date: LocalDate,
    variantName: String?,
    innerEvent: EventSeries?,
    noteTitle: String,
    end: LocalDate? = null,
    created: String = now(),
): NoteContext {
    // The default for `created` is evaluated on each call, so callers may pass a fixed timestamp
    // instead of the current time.
    val ctx = NoteContext()

    ctx.add(VariableCategory.EVENT, "title", VariableData("Name of the event", event.title, event.title))
    // The event counts as recurring exactly when its `dslRule` is not empty.
    ctx.add(
        VariableCategory.EVENT,
        "is_recurring",
        VariableData(
            "Whether the event repeats",
            (!event.dslRule.isEmpty()).toString(),
            !event.dslRule.isEmpty(),
        ),
    )
    ctx.add(
        VariableCategory.EVENT,
        "duration",
        VariableData("How long the event lasts", event.duration.toString(), event.duration.toString()),
    )
    // Tags are stored both as one comma-joined string and as a list of names, so a template can
    // print them or loop over them.
    ctx.add(
        VariableCategory.EVENT,
        "tags",
        VariableData(
            "Tags assigned to the event",
            event.tags.joinToString(", ") { it.name },
            event.tags.map { it.name },
        ),
    )
    ctx.add(
        VariableCategory.EVENT,
        "start_time",
        VariableData("Start time of the event", event.time.toString(), event.time.toString()),
    )
    ctx.add(
        VariableCategory.EVENT,
        "all_day",
        VariableData("Whether this is an all-day event", event.allDay.toString(), event.allDay),
    )

    // Span entries are written into the same DATE category, under distinct `end_` and `days` keys.
    // They exist only when `end` is strictly after `date`, so a single-day occurrence has no
    // `date.end_iso`.
    addDateVariables(ctx, date)
    // Span variables only apply when the period ends after [date].
    if (end != null && end > date) addSpanVariables(ctx, date, end)

    ctx.add(VariableCategory.NOTE, "title", VariableData("Title of this note", noteTitle, noteTitle))
    ctx.add(VariableCategory.NOTE, "created", VariableData("When this copy was generated", created, created))

    // With no variant name, neither variant key is added; `is_variant` is never stored as false.
    if (variantName != null) {
        ctx.add(
            VariableCategory.VARIANT,
            "name",
            VariableData("Variant name, if on a variant day", variantName, variantName),
        )
        ctx.add(
            VariableCategory.VARIANT,
            "is_variant",
            VariableData("Whether this is a variant occurrence", "true", true),
        )
    }

    // All three inner keys appear together, and only when an inner event is given.
    if (innerEvent != null) {
        ctx.add(
            VariableCategory.INNER,
            "name",
            VariableData("Inner event name", innerEvent.title, innerEvent.title),
        )
        ctx.add(
            VariableCategory.INNER,
            "is_inner",
            VariableData("Whether this is an inner event", "true", true),
        )
        // `outer_title` is the outer event's title, while `inner.name` holds the inner event's own
        // title.
        ctx.add(
            VariableCategory.INNER,
            "outer_title",
            VariableData("Parent event name", event.title, event.title),
        )
    }

    return ctx
}

private fun addDateVariables(ctx: NoteContext, date: LocalDate) {
    ctx.add(
        VariableCategory.DATE,
        "iso",
        VariableData("Occurrence date in ISO format", date.toString(), date.toString()),
    )
    ctx.add(
        VariableCategory.DATE,
        "weekday",
        VariableData("Day of the week", DAY_NAMES[date.dayOfWeek.ordinal], DAY_NAMES[date.dayOfWeek.ordinal]),
    )
    ctx.add(
        VariableCategory.DATE,
        "day",
        VariableData("Day of the month", date.day.toString(), date.day.toString()),
    )
    ctx.add(
        VariableCategory.DATE,
        "month",
        VariableData("Full month name", MONTH_NAMES[date.month.ordinal], MONTH_NAMES[date.month.ordinal]),
    )
    // Padding keeps two digits: month 3 gives "03" and month 11 stays "11".
    ctx.add(
        VariableCategory.DATE,
        "month_num",
        VariableData(
            "Month number, zero-padded",
            date.monthNumber.toString().padStart(2, '0'),
            date.monthNumber.toString().padStart(2, '0'),
        ),
    )
    ctx.add(
        VariableCategory.DATE,
        "year",
        VariableData("Four-digit year", date.year.toString(), date.year.toString()),
    )
}

/** The far end of a Time Period, as far as the template can see. */
private fun addSpanVariables(ctx: NoteContext, start: LocalDate, end: LocalDate) {
    ctx.add(
        VariableCategory.DATE,
        "end_iso",
        VariableData(
            "Last day of a Time Period, in ISO format",
            end.toString(),
            end.toString(),
        ),
    )
    ctx.add(
        VariableCategory.DATE,
        "end_weekday",
        VariableData(
            "Day of the week a Time Period ends",
            DAY_NAMES[end.dayOfWeek.ordinal],
            DAY_NAMES[end.dayOfWeek.ordinal],
        ),
    )
    // Counts both the first and the last day.
    val days = start.daysUntil(end) + 1
    // For a period that starts on the 4th and ends on the 6th, `daysUntil` gives 2, and adding 1
    // gives 3 days.
    ctx.add(
        VariableCategory.DATE,
        "days",
        VariableData("How many days a Time Period covers", days.toString(), days.toString()),
    )
}

/**
 * Formats the current local time as the ISO date, a space, then hour and minute padded to two
 * digits, so 9:05 becomes "09:05" with no seconds.
 */
private fun now(): String {
    val ldt = getCurrentLocalDateTime()
    return "${ldt.date} ${ldt.time.hour.toString().padStart(2, '0')}:${ldt.time.minute.toString().padStart(2, '0')}"
}
