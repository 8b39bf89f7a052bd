package com.ralrazo.nl.device

import kotlin.math.max
import kotlin.math.min

/**
 * Settles whether a bare twelve-hour clock in an extracted time slot means the
 * early or the late period, or whether the user has to be asked. The reader
 * decides from the words around the clock in what was said.
 */
internal object HourOfDay {

    /**
     * Hour 1 to 12 with an optional leading zero, and optional two-digit minutes after ':' or '.',
     * as in "7", "07:30" or "12.15".
     */
    private val CLOCK = Regex("""(1[0-2]|0?[1-9])(?:[:.]([0-5]\d))?""")

    /**
     * Finds the single time slot holding an ambiguous start without an end, and
     * places its bare clock both inside the slot value and inside what was said.
     */
    fun find(output: String, seen: String): BareHour? {
        // More than one time slot, or none, leaves the hour unsettled.
        val value = timeValues(output).singleOrNull() ?: return null
        val read = TimeSlot.toTimeFields(TimeZones.splitZone(value).first)
        if (!read.ambiguous || read.start == null || read.end != null) return null
        val inValue = bareClocks(value).singleOrNull() ?: return null
        val clock = value.substring(inValue)
        val inSeen = placeInSeen(seen, value, inValue, clock) ?: return null
        // The clock text came from a CLOCK match, so it matches whole again; missing minutes count
        // as 0.
        val (h, m) = CLOCK.matchEntire(clock)!!.destructured
        return BareHour(value, clock, h.toInt(), m.toIntOrNull() ?: 0, inValue, inSeen)
    }

    /**
     * What the reader looks at: what was said, lowercased, with the clock
     * replaced by [MARK].
     */
    fun readerInput(seen: String, hour: BareHour): String {
        // Slicing happens before lowercasing, because lowercasing can change the length and shift
        // the indices of inSeen.
        val head = seen.substring(0, hour.inSeen.first).lowercase()
        val tail = seen.substring(hour.inSeen.last + 1).lowercase()
        return "split item: $head$MARK$tail"
    }

    fun decide(likelihoods: FloatArray, said: Int): HourChoice {
        // Hours 0 to 11 are early, 12 to 23 are late, so a said 12 reads index 0 or 12, and 7
        // reads 7 or 19.
        val early = likelihoods[said % 12]
        val late = likelihoods[said % 12 + 12]
        // The ask class wins before the periods are compared.
        if (likelihoods[ASK] > ASK_ABOVE) return HourChoice.ASK
        // With early 0.3, late 0.5 is under 0.6 and asks, while late 0.7 settles LATE.
        if (max(early, late) < CLOSER_THAN * min(early, late)) return HourChoice.ASK
        return if (late > early) HourChoice.LATE else HourChoice.EARLY
    }

    fun withSuffix(output: String, hour: BareHour, late: Boolean): String {
        val item = hour.clock + suffix(late)
        val settled = hour.phrase.replaceRange(hour.inValue, item).toString()
        // Every time slot whose value equals the phrase is rewritten, and all slots are rejoined
        // with " || ".
        return slots(output).joinToString(" || ") { if (isTime(it) && valueOf(it) == hour.phrase) "time: $settled" else it }
    }

    /** What the question shows: the bare clock with the period it now belongs to. */
    fun label(hour: BareHour, late: Boolean): String =
        hour.clock.trimStart('0').replace('.', ':') + suffix(late)

    fun stored(hour: BareHour, late: Boolean): String =
        ItemInput.to24h(hour.hour, hour.minute, suffix(late))

    private fun suffix(late: Boolean) = if (late) "pm" else "am"

    private fun slots(output: String) = output.split("||").map { it.trim() }.filter { it.isNotEmpty() }

    private fun isTime(slot: String) = slot.startsWith("time:")

    private fun valueOf(slot: String) = slot.substringAfter(":").trim()

    private fun timeValues(output: String) = slots(output).filter(::isTime).map(::valueOf)

    /**
     * Places the clock in what was said: through the single occurrence of the
     * whole slot value, or else through the single matching bare clock.
     */
    private fun placeInSeen(seen: String, value: String, inValue: IntRange, clock: String): IntRange? {
        // Shifts the clock's place in the value by where the value starts, so value at 10 with
        // clock at 3..3 gives 13..13.
        occurrences(seen, value).singleOrNull()?.let { return (it + inValue.first)..(it + inValue.last) }
        return bareClocks(seen).filter { seen.substring(it) == clock }.singleOrNull()
    }

    private fun occurrences(text: String, part: String): List<Int> =
        generateSequence(text.indexOf(part, ignoreCase = true)) {
            // Stepping by one counts overlapping occurrences, so an overlap is not single.
            text.indexOf(part, it + 1, ignoreCase = true)
        }.takeWhile { it >= 0 }.toList()

    /** Clock matches that stand alone, not inside a word, a date or a longer number. */
    private fun bareClocks(text: String) =
        CLOCK.findAll(text).map { it.range }.filter { it.standsAlone(text) }.toList()

    private fun IntRange.standsAlone(text: String): Boolean {
        val before = text.getOrNull(first - 1)
        val after = text.getOrNull(last + 1)
        val afterNext = text.getOrNull(last + 2)
        // Rejects minutes of "3:45", parts of dates and parts of longer numbers.
        if (before != null && (before.isWordChar() || before in ":.-/")) return false
        if (after != null && (after.isWordChar() || after in ":-/")) return false
        // A trailing '.' ends a sentence unless a digit follows, as in "7.5".
        return !(after == '.' && afterNext != null && afterNext.isDigit())
    }

    private fun Char.isWordChar() = isLetterOrDigit() || this == '_'

    /** Likelihood of the ask class above which the user is asked. */
    const val ASK_ABOVE = 0.5f

    /** Asks unless the likelier period is at least this many times the other. */
    const val CLOSER_THAN = 2f

    const val MARK = "<extra_id_0>"

    /**
     * Index after the 24 hour classes.
     */
    const val ASK = 24
}
