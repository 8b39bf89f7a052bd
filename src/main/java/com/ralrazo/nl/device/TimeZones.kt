package com.ralrazo.nl.device

import com.ralrazo.nl.device.AssemblePy.codePointsBack
import com.ralrazo.nl.device.AssemblePy.int_
import com.ralrazo.nl.device.AssemblePy.lstrip
import com.ralrazo.nl.device.AssemblePy.pad2
import com.ralrazo.nl.device.AssemblePy.re
import com.ralrazo.nl.device.AssemblePy.slice
import com.ralrazo.nl.device.AssemblePy.strip
import kotlin.math.abs
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object TimeZones {
    /** Timezone abbreviations the parser recognizes, mapped to IANA zone names. UTC offsets are handled
     * separately; abbreviations with more than one reading are in ```AMBIGUOUS```. */
    val ZONES: Map<String, String> = linkedMapOf(
        "GMT" to "Etc/UTC",
        "UTC" to "Etc/UTC",
        "Z" to "Etc/UTC",
        "CET" to "Europe/Paris",
        "CEST" to "Europe/Paris",
        "EET" to "Europe/Athens",
        "EEST" to "Europe/Athens",
        "WET" to "Europe/Lisbon",
        "WEST" to "Europe/Lisbon",
        "MSK" to "Europe/Moscow",
        "EST" to "America/New_York",
        "EDT" to "America/New_York",
        "CDT" to "America/Chicago",
        "MST" to "America/Denver",
        "MDT" to "America/Denver",
        "PST" to "America/Los_Angeles",
        "PDT" to "America/Los_Angeles",
        "AKST" to "America/Anchorage",
        "AKDT" to "America/Anchorage",
        "HST" to "Pacific/Honolulu",
        "JST" to "Asia/Tokyo",
        "KST" to "Asia/Seoul",
        "SGT" to "Asia/Singapore",
        "HKT" to "Asia/Hong_Kong",
        "PHT" to "Asia/Manila",
        "WIB" to "Asia/Jakarta",
        "PKT" to "Asia/Karachi",
        "NPT" to "Asia/Kathmandu",
        "AEST" to "Australia/Sydney",
        "AEDT" to "Australia/Sydney",
        "ACST" to "Australia/Adelaide",
        "ACDT" to "Australia/Adelaide",
        "AWST" to "Australia/Perth",
        "NZST" to "Pacific/Auckland",
        "NZDT" to "Pacific/Auckland",
        "SAST" to "Africa/Johannesburg",
        "CAT" to "Africa/Maputo",
        "EAT" to "Africa/Nairobi",
        "WAT" to "Africa/Lagos",
    )

    // Abbreviations readable more than one way, each with its possible zones; the parser reports the
    // choices instead of picking one.
    val AMBIGUOUS: Map<String, List<ZoneChoice>> = linkedMapOf(
        "IST" to listOf(
            ZoneChoice("India Standard Time", "Asia/Kolkata"),
            ZoneChoice("Irish Standard Time", "Europe/Dublin"),
            ZoneChoice("Israel Standard Time", "Asia/Jerusalem"),
        ),
        "CST" to listOf(
            ZoneChoice("US Central Time", "America/Chicago"),
            ZoneChoice("China Standard Time", "Asia/Shanghai"),
            ZoneChoice("Cuba Standard Time", "America/Havana"),
        ),
        "BST" to listOf(
            ZoneChoice("British Summer Time", "Europe/London"),
            ZoneChoice("Bangladesh Standard Time", "Asia/Dhaka"),
        ),
        "AST" to listOf(
            ZoneChoice("Atlantic Standard Time", "America/Halifax"),
            ZoneChoice("Arabia Standard Time", "Asia/Riyadh"),
        ),
        "GST" to listOf(
            ZoneChoice("Gulf Standard Time", "Asia/Dubai"),
            ZoneChoice("South Georgia Time", "Atlantic/South_Georgia"),
        ),
    )

    // Place aliases mapped to IANA zone names, for "<place> time" phrases. A small fixed map of common
    // places; an unlisted place is not recognized.
    val CITIES: Map<String, String> = linkedMapOf(
        "uk" to "Europe/London", "london" to "Europe/London", "british" to "Europe/London",
        "irish" to "Europe/Dublin", "dublin" to "Europe/Dublin",
        "paris" to "Europe/Paris", "berlin" to "Europe/Berlin", "madrid" to "Europe/Madrid",
        "rome" to "Europe/Rome", "amsterdam" to "Europe/Amsterdam",
        "new york" to "America/New_York", "ny" to "America/New_York", "eastern" to "America/New_York",
        "central" to "America/Chicago", "chicago" to "America/Chicago",
        "mountain" to "America/Denver", "denver" to "America/Denver",
        "pacific" to "America/Los_Angeles", "la" to "America/Los_Angeles",
        "los angeles" to "America/Los_Angeles", "san francisco" to "America/Los_Angeles",
        "toronto" to "America/Toronto", "vancouver" to "America/Vancouver",
        "tokyo" to "Asia/Tokyo", "japan" to "Asia/Tokyo",
        "singapore" to "Asia/Singapore", "hong kong" to "Asia/Hong_Kong",
        "beijing" to "Asia/Shanghai", "shanghai" to "Asia/Shanghai",
        "india" to "Asia/Kolkata", "mumbai" to "Asia/Kolkata", "delhi" to "Asia/Kolkata",
        "dubai" to "Asia/Dubai",
        "sydney" to "Australia/Sydney", "melbourne" to "Australia/Melbourne",
        "perth" to "Australia/Perth", "auckland" to "Pacific/Auckland", "nz" to "Pacific/Auckland",
        "johannesburg" to "Africa/Johannesburg", "lagos" to "Africa/Lagos",
        "nairobi" to "Africa/Nairobi",
    )

    // ---- zone detection ----------------------------------------------------------------------------
    // Zone forms recognized at the start of the text after a time: a GMT/UTC offset, "<place> time", or
    // an abbreviation.
    private val OFFSET = re("^(?:GMT|UTC)\\s?([+\\-\u2212])\\s?(\\d{1,2})(?::?(\\d{2}))?\\b", true)
    private val ABBR = re("^\\(?([A-Z]{1,5})\\)?(?![A-Za-z])")        // optionally (EST)
    private val CITY = re(
        "^(san francisco|los angeles|johannesburg|hong kong|amsterdam|new york|vancouver" +
            "|singapore|melbourne|mountain|shanghai|auckland|british|eastern|central|chicago" +
            "|pacific|toronto|beijing|nairobi|london|dublin|berlin|madrid|denver|mumbai|sydney" +
            "|irish|paris|tokyo|japan|india|delhi|dubai|perth|lagos|rome|uk|ny|la|nz)\\s+time\\b",
        true,
    )

    // A clock value ("9", "9:30 pm", "noon", "midnight") at the end of the preceding text.
    private val CLOCK_END = re("(?:\\d{1,2}(?:[:.]\\d{2})?\\s?(?:am|pm|a\\.m\\.|p\\.m\\.)?|noon|midnight)$", true)
    // Gap before a zone, with the zone starting with an A-Z capital or "(", a GMT/UTC offset, or
    // "<place> time".
    private val SPLIT_GAP = re(
        "\\s+(?=[A-Z(]|GMT|UTC|[A-Za-z]+(?: [A-Za-z]+)? time\\b)",
    )
    // Same as SPLIT_GAP, but only spaces and tabs, so a zone is never taken across a line break.
    private val LIFT_GAP = re("[ \\t]+(?=[A-Z(]|GMT|UTC|[A-Za-z]+(?: [A-Za-z]+)? time\\b)")
    private val SPACES = re("\\s{2,}")
    private val FIXED = re("UTC([+-])(\\d{2}):(\\d{2})")

    /** The zone found immediately after ``timeValue`` in ``text``, or null. */
    fun findZone(text: String, timeValue: String): ZoneFound? {
        val lower = text.lowercase()
        // Both sides are lowercased so the match ignores case; only the first occurrence of the
        // time is used.
        val i = lower.indexOf(strip(timeValue.lowercase()))
        if (i < 0) return null
        // A comma or spaces between the time and the zone are skipped before matching.
        return zoneAt(lstrip(slice(text, i + strip(timeValue).length), " ,"))?.first
    }

    private fun zoneAt(rest: String): Pair<ZoneFound, Int>? {
        // The offset check must come before ABBR, which would otherwise match "GMT" alone in
        // "GMT+5" and drop the offset.
        OFFSET.find(rest)?.let { m ->
            val g1 = m.groupValues[1]
            val sign = if (g1 == "-" || g1 == "\u2212") -1 else 1
            // The sign applies to hours and minutes together, so "GMT-5:30" gives -(300 + 30) =
            // -330.
            val mins = sign * (
                int_(m.groupValues[2]) * 60 +
                    (m.groups[3]?.value?.let { int_(it) } ?: 0)
                )
            val a = abs(mins)
            val h = a / 60
            val mm = a % 60
            // The offset is rewritten as "UTC±HH:MM" so fixedMinutes can read it back. For
            // example, -330 becomes "UTC-05:30", and "UTC-0" becomes "UTC+00:00". Minutes above 59
            // carry over, so "+5:75" becomes "UTC+06:15".
            return ZoneFound(strip(m.value), "UTC" + (if (mins >= 0) "+" else "-") + pad2(h) + ":" + pad2(mm)) to m.value.length
        }
        CITY.find(rest)?.let { m ->
            return ZoneFound(m.value, CITIES.getValue(m.groupValues[1].lowercase())) to m.value.length
        }
        // An abbreviation found in neither map falls through to null.
        ABBR.find(rest)?.let { m ->
            val a = m.groupValues[1]
            ZONES[a]?.let { return ZoneFound(a, it) to m.value.length }
            // An ambiguous abbreviation is returned with its choices and no zone picked.
            AMBIGUOUS[a]?.let { return ZoneFound(a, choices = it) to m.value.length }
        }
        return null
    }

    private fun zoneAfter(text: String, start: Int): Pair<ZoneFound, Int>? {
        val rest = lstrip(slice(text, start), " ,")
        val (zone, covered) = zoneAt(rest) ?: return null
        // rest is a suffix of text, so text.length - rest.length is the index where rest starts in
        // text; adding covered gives the end of the zone. For "9pm, EST" and start 3, rest is
        // "EST": 8 - 3 = 5, plus 3 gives 8.
        return zone to (text.length - rest.length + covered)
    }

    /** Remove each timezone that follows a clock value from ``value``.
     *
     *     Returns the remaining text, stripped and with runs of whitespace collapsed to one space,
     *     together with the first zone found.
     */
    fun splitZone(value: String): Pair<String, ZoneFound?> {
        var found: ZoneFound? = null
        val out = StringBuilder()
        var pos = 0
        for (m in SPLIT_GAP.findAll(value)) {
            val start = m.range.first
            // CLOCK_END is anchored at the end, so the clock value must end right at this gap. "at
            // 9 EST" qualifies; "ask EST" does not.
            if (!CLOCK_END.containsMatchIn(slice(value, 0, start))) continue
            val r = zoneAfter(value, start) ?: continue
            val (z, end) = r
            // Every matched zone is removed, but only the first one is reported.
            if (found == null) found = z
            // The text up to the gap is kept; the gap, any comma and the zone itself are skipped.
            out.append(slice(value, pos, start))
            pos = end
        }
        out.append(slice(value, pos))
        // Removing zones can leave runs of spaces, which are collapsed here.
        return strip(SPACES.replace(out.toString(), " ")) to found
    }

    /** Like [splitZone], but over inline text: only spaces or tabs may precede the zone, the clock value
     * must be close before it, and the rest of the text is returned unchanged.
     */
    fun liftZones(text: String): Pair<String, ZoneFound?> {
        var found: ZoneFound? = null
        val out = StringBuilder()
        var pos = 0
        for (m in LIFT_GAP.findAll(text)) {
            val start = m.range.first
            // The clock value must end within the last 12 code points before the gap, not anywhere
            // earlier in the text.
            if (!CLOCK_END.containsMatchIn(slice(text, codePointsBack(text, start, 12), start))) continue
            val r = zoneAfter(text, start) ?: continue
            val (z, end) = r
            if (found == null) found = z
            out.append(slice(text, pos, start))
            pos = end
        }
        out.append(slice(text, pos))
        // Unlike splitZone, the result is neither stripped nor collapsed.
        return out.toString() to found
    }

    // ---- conversion --------------------------------------------------------------------------------
    // Signed minutes of a fixed "UTC±HH:MM" zone, or null for any other zone name.
    private fun fixedMinutes(zone: String): Int? {
        val m = FIXED.matchEntire(zone) ?: return null
        val sign = if (m.groupValues[1] == "-") -1 else 1
        val mins = int_(m.groupValues[2]) * 60 + int_(m.groupValues[3])
        // The size is checked before the sign is applied, so both +24:00 and -24:00 are rejected.
        // An offset parsed as "UTC+30" is rejected here.
        require(mins < 24 * 60) {
            "offset must be a timedelta strictly between -timedelta(hours=24) and timedelta(hours=24)"
        }
        return sign * mins
    }

    /** Convert ("YYYY-MM-DD", "HH:MM") from ``fromZone`` to ``toZone`` (each an IANA id or "UTC±HH:MM"). */
    fun convert(day: String, hhmm: String, fromZone: String, toZone: String): Pair<String, String> {
        val local = LocalDateTime(LocalDate.parse(day), LocalTime.parse(hhmm))
        val sf = fixedMinutes(fromZone)
        // With the same named zone on both sides, the input date and time are returned as given,
        // without going through an instant.
        if (sf == null && fromZone == toZone) {
            TimeZone.of(fromZone) // fail fast on a bad name
            return local.date.toString() to (pad2(local.hour) + ":" + pad2(local.minute))
        }
        // A fixed offset is applied by hand: 09:00 at UTC+05:30 is read as 09:00Z minus 330
        // minutes, which is 03:30Z.
        val instant = sf?.let { local.toInstant(TimeZone.UTC).minus(it.minutes) }
            ?: local.toInstant(TimeZone.of(fromZone))
        val st = fixedMinutes(toZone)
        // The reverse step adds the target offset and reads the result as UTC wall time.
        val there = st?.let { instant.plus(it.minutes).toLocalDateTime(TimeZone.UTC) }
            ?: instant.toLocalDateTime(TimeZone.of(toZone))
        return there.date.toString() to (pad2(there.hour) + ":" + pad2(there.minute))
    }
}
