package com.ralrazo.nl.device

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// ItemAssembler — the filled field slots turned into the proposed item.
//
// Anything this can't resolve comes back unread, with its text.
// Not-yet-built targets come back unread too, with their text intact.
//
// Wire format: "slot:value" parts joined with "||"; keys and values are
// stripped and empty values dropped. The first value of title, once, time,
// end, span, where and notes wins; when, link, phone, dur and alert values
// are all used, in order.

object ItemAssembler {

    // kind slot word -> item kind; any other word files as an Event.
    val KIND: Map<String, String> = linkedMapOf(
        "event" to "Event",
        "reminder" to "Reminder",
        "deadline" to "Deadline",
        "period" to "TimePeriod",
        "alarm" to "Reminder",
    )

    // Slots with no field to fill yet: their values come back unread.
    val NOT_YET = listOf(
        "offset", "host", "action", "target", "from", "day", "shift",
    )

    // Longest "in N minutes" offset resolved: a leap year of minutes.
    private const val MAX_FROM_NOW = 527040L

    fun assemble(
        output: String,
        kind: String?,
        today: LocalDate,
        translate: ((String) -> String?)? = null,
        // Reads a once value OnceDate can't; RelativeDate resolves what it returns.
        readDate: ((String) -> String)? = null,
        // The user's zone; without it no zone conversion is made.
        userZone: String? = null,
        // The heard text, searched for a zone when the slots carry none.
        text: String? = null,
        // A zone found outside the slots, used when the time and end slots
        // carry none.
        zone: ZoneFound? = null,
        // The moment assembly runs, which "in N minutes" times count from.
        now: LocalTime? = null,
    ): AssembleResult {
        val f = slots(output)

        // Every key starts present, so later getValue calls cannot fail and JsonNull marks an
        // unset field.
        val item: MutableMap<String, JsonElement> = linkedMapOf(
            "schemaVersion" to JsonPrimitive(2),
            "title" to JsonNull,
            "kind" to JsonPrimitive(KIND[kind ?: ""] ?: "Event"),
            "startDate" to JsonNull,
            "time" to JsonNull,
            "endTime" to JsonNull,
            "endsNextDay" to JsonNull,
            "durationMinutes" to JsonNull,
            "allDay" to JsonNull,
            "dslRule" to JsonPrimitive(""),
            "spanEndDate" to JsonNull,
            "colour" to JsonNull,
            "tags" to JsonArray(emptyList()),
            "location" to JsonNull,
            "alerts" to JsonNull,
            "recurrenceAnchor" to JsonPrimitive("OnSchedule"),
            "notes" to JsonNull,
            "links" to JsonArray(emptyList()),
            "phones" to JsonArray(emptyList()),
        )
        // slot -> values that couldn't be filed; these return unread.
        val unread = linkedMapOf<String, MutableList<String>>()
        val flags = mutableListOf<String>()
        fun later(slot: String, v: String) {
            unread.getOrPut(slot) { mutableListOf() }.add(v)
        }

        f["title"]?.let { item["title"] = JsonPrimitive(it[0]) }

        // once — the first value only; a "by" date on an event becomes a
        // deadline.
        for (v in f["once"].orEmpty().take(1)) {
            val d = OnceDate.toIsoDate(v, today)
            if (d != null) {
                item["startDate"] = JsonPrimitive(d.date)
                if (d.by) flags.add("by")
                if (d.weekdayMismatch) flags.add("weekday_mismatch")
                if (d.past) flags.add("past")
                if (d.by && kind in BY_MAKES_DEADLINE) item["kind"] = JsonPrimitive("Deadline")
            } else {
                // Otherwise readDate's reading goes to RelativeDate: one date
                // files, several become choices, none comes back unread.
                val finding = readDate?.let { RelativeDate.resolve(it(v), today) }
                when {
                    finding != null && !finding.date.isNullOrEmpty() ->
                        item["startDate"] = JsonPrimitive(finding.date)
                    finding != null && !finding.choices.isNullOrEmpty() ->
                        item["startDateChoices"] = JsonObject(linkedMapOf(
                            "said" to JsonPrimitive(SAID_LEAD.replace(v, "")),
                            "choices" to JsonArray(finding.choices.map { choice ->
                                JsonObject(linkedMapOf(
                                    "meaning" to JsonPrimitive(choice.meaning),
                                    "date" to JsonPrimitive(choice.date),
                                ))
                            }),
                        ))
                    else -> later("once", v)
                }
                if (finding?.by == true && kind in BY_MAKES_DEADLINE)
                    item["kind"] = JsonPrimitive("Deadline")
            }
        }

        // time + end — the first value of each; a zone written with the
        // clock is split off first.
        var start: String? = null
        var end: String? = null
        var zoneCarrier: ZoneFound? = null
        for (raw in f["time"].orEmpty().take(1)) {
            val (v, outerZone) = TimeZones.splitZone(raw)
            // A zone split from the time slot always wins; the end slot's zone is used only when
            // the time slot gave none.
            zoneCarrier = outerZone
            val t = TimeSlot.toTimeFields(v)
            when {
                t.unread != null -> later("time", v)
                // "In N minutes": counted from now, past midnight onto the
                // next day, which also becomes the start date unless a date
                // was said. Offsets beyond MAX_FROM_NOW come back unread.
                t.inMinutes != null && now != null -> {
                    // MAX_FROM_NOW is 366 × 1440 = 527040 minutes; larger offsets return unread
                    // instead of being resolved.
                    if (t.inMinutes > MAX_FROM_NOW) later("time", v)
                    else {
                        // Example: now 23:50 and 20 minutes ahead gives total 1450, so the clock
                        // is 00:10 and the day is today + 1.
                        val (day, clock) = fromNow(today, now, t.inMinutes)
                        start = clock
                        // Only a once date or date choices count as said; the keys are always
                        // present, so a missing date shows as JsonNull.
                        val dateSaid = item["startDate"] !is JsonNull ||
                            item.containsKey("startDateChoices")
                        if (!dateSaid) item["startDate"] = JsonPrimitive(day)
                    }
                }
                else -> {
                    // Also reached for an "in N minutes" time when now is null. An end slot below
                    // replaces any end read here.
                    start = t.start; end = t.end
                    if (t.ambiguous) flags.add("time_ambiguous")
                }
            }
        }
        for (raw in f["end"].orEmpty().take(1)) {
            val (v, outerZone) = TimeZones.splitZone(raw)
            zoneCarrier = zoneCarrier ?: outerZone
            val e = TimeSlot.toEndField(v)
            if (e.unread == null) { end = e.end; if (e.ambiguous) flags.add("end_ambiguous") }
            else later("end", v)
        }
        if (!start.isNullOrEmpty()) item["time"] = JsonPrimitive(start)
        if (!end.isNullOrEmpty()) item["endTime"] = JsonPrimitive(end)
        // durationMinutes and endsNextDay are computed only when BOTH ends
        // are present; a lone end comes back unread. A reversed range is
        // treated as overnight (+24h).
        when {
            !start.isNullOrEmpty() && !end.isNullOrEmpty() -> {
                // Example: 22:00 to 02:00 gives d = 120 − 1320 = −1200, so the duration is 240 and
                // endsNextDay is true. Equal times give 1440 minutes, also next day.
                val d = minutes(end) - minutes(start)
                item["durationMinutes"] = JsonPrimitive(if (d > 0) d else d + DAY_MINUTES)
                item["endsNextDay"] = JsonPrimitive(d <= 0)
            }
            // The lone end is still written to endTime above and is also returned under
            // "end_without_start".
            !end.isNullOrEmpty() -> later("end_without_start", end)
        }

        // A zone from the time or end slot comes first, else the one handed in.
        zoneCarrier = zoneCarrier ?: zone
        // Times said in another zone are converted to the user's.
        val times = f["time"].orEmpty()
        if (!userZone.isNullOrEmpty() && times.isNotEmpty() &&
            (!text.isNullOrEmpty() || zoneCarrier != null))
            // The raw first time value is passed, zone text included, so findZone can still see
            // it.
            applyZoneAndConversion(item, flags, text.orEmpty(), times[0], userZone, zoneCarrier)

        // when — all values, joined, translated into the DSL rule; with no
        // translator they come back unread.
        val whens = f["when"].orEmpty()
        if (whens.isNotEmpty()) {
            // A null translation becomes JsonNull.
            if (translate == null) whens.forEach { later("when", it) }
            else item["dslRule"] = JsonPrimitive(translate(whens.joinToString(" ")))
        }

        // span — exactly two readable dates, from and to; anything else
        // returns unread.
        for (v in f["span"].orEmpty().take(1)) {
            val said = DATE_IN.findAll(v).map { it.value }.toList()
            val iso = said.map { OnceDate.toIsoDate(it, today) }
            // Both matches must read as dates. Example: "3 mar to 10 mar" fills both; a third date
            // returns the whole value unread.
            if (said.size == 2 && iso.all { it != null }) {
                // This runs after zone conversion, so a span's from date replaces any start date
                // set or converted earlier.
                item["startDate"] = JsonPrimitive(iso[0]!!.date)
                item["spanEndDate"] = JsonPrimitive(iso[1]!!.date)
            } else later("span", v)
        }

        // where — a leading "at", "in", "@"… and then "the" come off, unless
        // nothing would be left.
        f["where"]?.let { w ->
            val clean = w[0].trim()
            // Falls back to the unstripped value, so "@" alone stays "@".
            val withoutLead = PLACE_LEAD.replaceFirst(clean, "").ifEmpty { w[0] }
            val location = PLACE_THE.replaceFirst(withoutLead, "").ifEmpty { withoutLead }
            item["location"] = JsonPrimitive(location)
        }
        // notes, and every link and phone value.
        f["notes"]?.let { item["notes"] = JsonPrimitive(it[0]) }
        item["links"] = JsonArray((f["link"].orEmpty()).map(::JsonPrimitive))
        item["phones"] = JsonArray((f["phone"].orEmpty()).map(::JsonPrimitive))

        // completion — any value anchors the recurrence on completion.
        if (f["completion"].orEmpty().isNotEmpty())
            item["recurrenceAnchor"] = JsonPrimitive("AfterCompletion")

        // duration / alert — no mention = no field. Unreadable values come
        // back unread; a duration only fills durationMinutes still empty.
        for (v in f["dur"].orEmpty()) {
            val d = DurationAlertSlots.duration(v)
            if (d == null) later("dur", v)
            else if (item["durationMinutes"] is JsonNull) item["durationMinutes"] = JsonPrimitive(d)
        }
        val alerts = f["alert"].orEmpty().mapNotNull { v ->
            DurationAlertSlots.alert(v).also { if (it == null) later("alert", v) }
        }
        if (alerts.isNotEmpty()) item["alerts"] = JsonArray(alerts)

        // Not-yet-built targets: every value comes back unread.
        for (k in NOT_YET) f[k].orEmpty().forEach { v -> later(k, v) }

        // An edit kind or an action slot flags "edit"; otherwise a rota kind
        // or a day slot flags "rota".
        val cardDresses = kind == "edit" || kind == "rota" ||
            !f["action"].isNullOrEmpty() || !f["day"].isNullOrEmpty()
        if (cardDresses) {
            // When both edit and rota apply, edit wins.
            flags.add(if (kind == "edit" || !f["action"].isNullOrEmpty()) "edit" else "rota")
        }
        val anyScheduled = listOf("startDate", "startDateChoices", "time",
            "timeZoneChoices", "dslRule", "spanEndDate").any { truthy(item[it]) }
        // dslRule "" is falsy, and a once value that came back unread still counts as something
        // found.
        if (!anyScheduled && unread["once"].isNullOrEmpty() && !flags.contains("edit")) {
            flags.add("nothing_found")
        }

        return AssembleResult(JsonObject(item), unread, flags)
    }

    // -------- slots, JSON reads and zones --------

    // "slot:value||slot:value" -> slot -> values in order; parts without a
    // colon or with an empty value are skipped.
    private fun slots(output: String): Map<String, List<String>> {
        val out = linkedMapOf<String, MutableList<String>>()
        for (part in output.split("||")) {
            // Splits at the first colon only, so "time:9:30" keeps the value "9:30"; repeated
            // slots collect their values in order.
            val i = part.indexOf(':')
            if (i >= 0) {
                val value = AssemblePy.strip(part.substring(i + 1))
                if (value.isNotEmpty()) {
                    out.getOrPut(AssemblePy.strip(part.substring(0, i))) { mutableListOf() }.add(value)
                }
            }
        }
        return out
    }

    private fun Map<String, JsonElement>.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    // Python-style truthiness: null, empty strings, false, "0" and empty
    // objects or arrays are false.
    private fun truthy(v: JsonElement?): Boolean = when (v) {
        // JsonNull is a JsonPrimitive, so it must be matched before the primitive branch.
        null, JsonNull -> false
        is JsonPrimitive ->
            if (v.isString) v.content.isNotEmpty()
            else v.booleanOrNull ?: (v.content != "0")
        is JsonObject -> v.isNotEmpty()
        is JsonArray -> v.isNotEmpty()
    }

    private fun zoneJson(z: ZoneFound): JsonObject = JsonObject(linkedMapOf(
        "said" to JsonPrimitive(z.said),
        "choices" to JsonArray(z.choices.orEmpty().map {
            JsonObject(linkedMapOf(
                "label" to JsonPrimitive(it.label),
                "zone" to JsonPrimitive(it.zone),
            ))
        }),
    ))

    // Keeps the time as said under original* keys and converts it into the
    // user's zone. Several possible zones become choices and clear the
    // times; a zone without a start date clears them and flags
    // "zone_needs_date".
    private fun applyZoneAndConversion(
        item: MutableMap<String, JsonElement>,
        flags: MutableList<String>,
        text: String,
        timeValue: String,
        userZone: String,
        inner: ZoneFound?,
    ) {
        val z = inner ?: TimeZones.findZone(text, timeValue)
        // With no time nothing is recorded, so original* keys appear only when a time was set.
        if (z == null || !truthy(item["time"])) return
        item["originalTime"] = item.getValue("time")
        item["originalDate"] = item.getValue("startDate")
        item["originalZoneSaid"] = JsonPrimitive(z.said)
        if (truthy(item["endTime"])) item["originalEndTime"] = item.getValue("endTime")
        // Several zones: the original* keys stay, and the times clear until a zone is chosen.
        if (z.choices != null) {
            item["timeZoneChoices"] = zoneJson(z)
            item["time"] = JsonNull
            item["endTime"] = JsonNull
            return
        }
        // When choices is null, zone is expected to be set.
        val zoneId = z.zone!!
        item["originalTimeZone"] = JsonPrimitive(zoneId)
        // Conversion needs a date; the time said stays under originalTime.
        if (!truthy(item["startDate"])) {
            flags.add("zone_needs_date")
            item["time"] = JsonNull
            item["endTime"] = JsonNull
            return
        }
        val startDay = item.text("startDate")!!
        val (newDay, newTime) = TimeZones.convert(startDay, item.text("originalTime")!!, zoneId, userZone)
        item["startDate"] = JsonPrimitive(newDay)
        item["time"] = JsonPrimitive(newTime)
        if (truthy(item["endTime"])) {
            // The end day is the unconverted start day plus one when the range crosses midnight,
            // so the end converts from its own day.
            val endDay = AssemblePy.plusDays(
                LocalDate.parse(startDay), if (truthy(item["endsNextDay"])) 1L else 0L
            ).toString()
            val (endDate, endTime) = TimeZones.convert(endDay, item.text("endTime")!!, zoneId, userZone)
            item["endTime"] = JsonPrimitive(endTime)
            // Recomputed against the converted start date, since conversion can move either end
            // across midnight.
            item["endsNextDay"] = JsonPrimitive(endDate != item.text("startDate"))
        }
    }

    // -------- two-slot time fields --------

    private fun minutes(hhmm: String): Int {
        // Expects "H:mm"; "09:30" gives 570.
        val (h, m) = hhmm.split(":")
        return AssemblePy.int_(h) * 60 + AssemblePy.int_(m)
    }

    private const val DAY_MINUTES = 24 * 60

    // offset -> (day, HH:mm for anchor + N minutes, wrapping midnight).
    internal fun fromNow(today: LocalDate, now: LocalTime, minutesAhead: Long): Pair<String, String> {
        val total = now.hour * 60 + now.minute + minutesAhead
        val clock = (total % DAY_MINUTES).toInt()
        // Offsets past midnight move the day by whole days, e.g. total 3000 gives today + 2 at
        // 02:00.
        val day = AssemblePy.plusDays(today, total / DAY_MINUTES).toString()
        return day to ((clock / 60).toString().padStart(2, '0') + ":" +
            (clock % 60).toString().padStart(2, '0'))
    }

    private val PLACE_LEAD = AssemblePy.re("""^(?:(?:at|in|on|to|from)\s+|@\s*)""", true)
    private val PLACE_THE = AssemblePy.re("""^the\s+""")
    private val DATE_IN = AssemblePy.re(
        """\d{4}-\d{2}-\d{2}|\b\d{1,2} (?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)\b""",
        true
    )
    // A "by" date makes a deadline only when no kind, or "event", was given.
    private val BY_MAKES_DEADLINE = setOf(null, "", "event")
    // Lead words dropped from the said text shown with date choices.
    private val SAID_LEAD = AssemblePy.re("""^(?:on|for|this coming)\s+""", true)
}
