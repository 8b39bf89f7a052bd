/*
 * Prepares free text for parsing. Contact names are lifted out first. Absolute dates are then
 * rewritten to ISO `YYYY-MM-DD` when a year is present, or to `d mon` when not. Line breaks become
 * `<nl>` tokens, and spoken, 24-hour and am/pm times are folded onto one 12-hour style such as
 * `5:30pm`. normalizeAllDates runs its date passes in a fixed order, and most rewritten dates are
 * swapped for NUL-delimited sentinels held in a per-call Locks list, so later, looser passes
 * cannot read them again; the sentinels are released at the end. Times go last: spokenToDigits
 * turns words into digits, and normalizeTimes then folds those digits with its regex passes.
 */
package com.ralrazo.nl.device

/**
 * Input prep: [prepare] / [prepareLifted] lift contact names, then canonicalise
 * dates, newlines and times. [spokenToDigits] / [normalizeTimes] turn spoken times
 * into 12-hour digits; the date absolutizers resolve the absolute date writings.
 */
object ItemInput {

    /** Accepted locales. */
    val VALID_LOCALES = listOf("UK", "US")

    // Runs of horizontal whitespace around a newline collapse to one `<nl>` token.
    private val NEWLINE_RUN = PortRegex.py("[ \t]*\n[ \t\n]*")

    /**
     * Lift contact names out of [text] ([ContactTokens]) and prepare the lifted text.
     */
    fun prepare(
        text: String,
        locale: String = "UK",
        addresses: AddressSpans? = null,
    ): String {
        // Only the first element of the pair from ContactTokens.lift is used; the lifted text then
        // takes the same path as prepareLifted.
        val lifted = ContactTokens.lift(text, addresses).first
        return prepareLifted(lifted, locale)
    }

    /**
     * The prep with contacts-lifted [liftedText] as input: dates, then newlines,
     * then times.
     */
    fun prepareLifted(liftedText: String, locale: String = "UK"): String {
        // Order matters. The date patterns carry lookaheads for am/pm, o'clock and minute words,
        // so they must see times in their raw form. SPOKEN_BARE accepts `<nl>` as the end of a
        // bare time, so newlines are turned into tokens before normalizeTimes runs.
        val dated = normalizeAllDates(liftedText, locale)
        val kept = normalizeNewlines(dated)
        return normalizeTimes(kept)
    }

    /**
     * Carriage returns are unified to `\n` first, so `\r\n` and a lone `\r` join one run. Then
     * every run of blanks and newlines around at least one newline becomes a single `<nl>`: `a
     * \r\n\n b` gives `a<nl>b`.
     */
    fun normalizeNewlines(text: String): String {
        val t = text.replace("\r\n", "\n").replace("\r", "\n")
        return NEWLINE_RUN.replace(t) { "<nl>" }
    }

    /** Render an absolute time on the fixed 12-hour clock (13, 1 -> "1:01pm"). */
    fun to12h(hour: Int, minute: Int): String {
        // Hours 0-11 are am and 12-23 are pm, and both 0 and 12 print as 12: (0, 0) gives `12am`
        // and (12, 30) gives `12:30pm`. A zero minute is dropped.
        val suffix = if (hour < 12) "am" else "pm"
        val h12 = if (hour % 12 == 0) 12 else hour % 12
        return if (minute != 0) "$h12:${minute.toString().padStart(2, '0')}$suffix" else "$h12$suffix"
    }

    /** "1:01 pm" (hour 1-12 plus am/pm) -> 24-hour string "13:01". */
    fun to24h(hour12: Int, minute: Int, suffix: String): String {
        // hour12 % 12 turns 12 into 0 before 12 is added for pm, so (12, 5, "am") gives `00:05`
        // and (12, 5, "pm") gives `12:05`. Any suffix other than exactly `pm` counts as am.
        val hour = (hour12 % 12) + if (suffix == "pm") 12 else 0
        return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
    }

    /**
     * Maps the words one to twelve to 1-12 by list position. The keys are lowercase, so every
     * lookup lowercases the match first.
     */
    private val HOURS = listOf(
        "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "ten", "eleven", "twelve",
    ).withIndex().associate { (i, w) -> w to i + 1 }

    private val MINUTES = linkedMapOf(
        "fifteen" to 15, "twenty" to 20, "thirty" to 30, "forty" to 40,
        "forty five" to 45, "forty-five" to 45, "fifty" to 50,
    )

    private val HOUR = "(" + HOURS.keys.joinToString("|") + ")"
    /**
     * Longest keys come first, so the alternation tries `forty five` before `forty`. Otherwise it
     * would match 40 and leave `five` behind.
     */
    private val MIN = "(" + MINUTES.keys.sortedByDescending { it.length }.joinToString("|") + ")"

    private val SPOKEN_HALF = PortRegex.py("\\bhalf past $HOUR\\b", true)
    private val SPOKEN_QUARTER = PortRegex.py("\\bquarter (past|to) $HOUR\\b", true)
    /**
     * Requires an o'clock or am/pm marker right after, so `three and thirty` is read as a time
     * only when it is marked that way.
     */
    private val SPOKEN_AND = PortRegex.py(
        "\\b$HOUR and $MIN(?=\\s*(?:o'?clock\\b|[ap]\\.?\\s?m\\b))",
        true,
    )
    private val SPOKEN_MARKED = PortRegex.py(
        "\\b$HOUR(?:[ -]$MIN)?(?=\\s*(?:o'?clock\\b|[ap]\\.?\\s?m\\b))",
        true,
    )
    /**
     * Only the single digit before o'clock is kept. With an am/pm tail, o'clock is dropped (`5
     * o'clock pm` -> `5 pm`); without one, it is respelled (`5oclock` -> `5 o'clock`).
     */
    private val OCLOCK = PortRegex.py("(\\d)\\s*o'?clock\\b(\\s*[ap]\\.?\\s?m\\b)?", true)
    /**
     * An unmarked spoken hour needs one of the listed prepositions before it. It must also be
     * followed by end of text, punctuation, `<nl>` or one of the listed words, so plain counts
     * like `five people` are left alone.
     */
    private val SPOKEN_BARE = PortRegex.py(
        "\\b(at|by|around|until|till|from) $HOUR(?:[ -]$MIN)?" +
            "(?=\\s*(?:$|[,.;!?|]|<nl>" +
            "|(?:on|every|each|this|next|tomorrow|today|tonight|in|for|and|to" +
            "|till|until|remind|please|then|with)\\b))",
        true,
    )

    /** Convert spoken times in [input] to digit times. */
    fun spokenToDigits(input: String): String {
        // Passes run from most to least specific: half and quarter phrases first, then `H and M`
        // before the `H M` form. That order keeps `three and fifteen pm` from being cut to `3`
        // plus `and fifteen`. After that come the o'clock cleanup and the bare hours after a
        // preposition.
        var s = input
        s = SPOKEN_HALF.replace(s) { m -> "${HOURS.getValue(m.groupValues[1].lowercase())}:30" }
        s = SPOKEN_QUARTER.replace(s) { m ->
            val h = HOURS.getValue(m.groupValues[2].lowercase())
            // `quarter to H` is the previous hour at :45, wrapping 1 back to 12. For H=1,
            // (1-2).mod(12)+1 = 11+1 = 12 gives `12:45`; for H=3 the result is `2:45`.
            if (m.groupValues[1].lowercase() == "past") "$h:15"
            else "${(h - 2).mod(12) + 1}:45"
        }
        s = SPOKEN_AND.replace(s) { m -> hm(m.groupValues[1], m.groups[2]?.value) }
        s = SPOKEN_MARKED.replace(s) { m -> hm(m.groupValues[1], m.groups[2]?.value) }
        s = OCLOCK.replace(s) { m -> m.groupValues[1] + (m.groups[2]?.value?.ifEmpty { null } ?: " o'clock") }
        s = SPOKEN_BARE.replace(s) { m -> "${m.groupValues[1]} ${hm(m.groupValues[2], m.groups[3]?.value)}" }
        return s
    }

    /**
     * Builds `H` or `H:MM` from words, with the minute zero-padded, so `five fifteen` gives
     * `5:15`. Callers pass only text matched by HOUR and MIN, so getValue finds every key.
     */
    private fun hm(h: String, m: String?): String {
        val hour = HOURS.getValue(h.lowercase())
        val min = if (!m.isNullOrEmpty()) ":" + MINUTES.getValue(m.lowercase()).toString().padStart(2, '0') else ""
        return "$hour$min"
    }

    // ---------------- time twelve-hour canonicalisation ----------------

    private val SAID_12H = PortRegex.py(
        "(?<![\\w:.])(\\d{1,2})(?:[:.]([0-5]\\d))?[ \\t]*([ap])\\.?[ \\t]?m\\.?(?![a-z0-9])",
        true,
    )
    /**
     * Hours 10 and 11 are left out, so `10:30` is not read as 24-hour time. `00:15` becomes
     * `12:15am` and `13:05` becomes `1:05pm`.
     */
    private val SAID_24H = PortRegex.py("(?<![\\w:.])(0\\d|1[2-9]|2[0-3]):([0-5]\\d)(?![\\d:])")
    /**
     * An unmarked hour from 1 to 11 with `:00` loses its minutes, so `3:00` becomes `3`. `12:00`
     * is outside this range and has already become `12pm` through SAID_24H, which runs first.
     */
    private val SAID_BARE_ON_HOUR = PortRegex.py("(?<![\\w:.])([1-9]|1[01]):00(?![\\d:])")
    private val SAID_WORDS = listOf(
        PortRegex.py("\\b(?:noon|midday|mid-day)\\b", true) to "12pm",
        PortRegex.py("\\bmidnight\\b", true) to "12am",
    )

    /** Fold spoken/24h/ambiguous times onto the fixed 12-hour clock. */
    fun normalizeTimes(input: String): String {
        // Spoken forms become digits first, so the regex passes below can see them.
        var s = spokenToDigits(input)
        s = SAID_12H.replace(s) { m ->
            val hour = m.groupValues[1].toInt()
            // Out-of-range hours such as `13pm` or `0am` are kept as written.
            if (hour !in 1..12) return@replace m.value
            val minute = m.groups[2]?.value?.toInt() ?: 0
            val suffix = m.groupValues[3].lowercase() + "m"
            // Goes through to24h and reads back the first two characters as the 24-hour hour.
            // `1:01 p.m.` -> `13:01` -> 13 -> `1:01pm`, and `12 am` -> `00:00` -> 0 -> `12am`.
            to12h(to24h(hour, minute, suffix).substring(0, 2).toInt(), minute)
        }
        s = SAID_24H.replace(s) { m -> to12h(m.groupValues[1].toInt(), m.groupValues[2].toInt()) }
        s = SAID_BARE_ON_HOUR.replace(s) { it.groupValues[1] }
        for ((pat, rep) in SAID_WORDS) s = pat.replace(s) { rep }
        return s
    }

    // ---------------- date absolutizers ----------------

    private fun checkLocale(locale: String): String {
        // The locale is upper-cased, so `us` is accepted and returned as `US`. Any other value
        // makes require throw IllegalArgumentException.
        val loc = locale.uppercase()
        require(loc in VALID_LOCALES) { "locale must be one of $VALID_LOCALES, got '$locale'" }
        return loc
    }

    private fun pad(n: Int, width: Int): String = n.toString().padStart(width, '0')

    /**
     * Rewrite every `A/B/YYYY` (or `-` / `.` separated) date into ISO form. The
     * split is forced when unambiguous, else [locale] decides. Bare `A/B` (no
     * year) is left alone.
     */
    fun normalizeDates(text: String, locale: String = "UK"): String {
        val loc = checkLocale(locale)
        return NUMERIC_DATE.replace(text) { m ->
            val a = m.groupValues[1].toInt()
            val b = m.groupValues[3].toInt()
            val y = m.groupValues[4].toInt()
            // If exactly one side is over 12, it must be the day whatever the locale, so
            // `13/04/2024` is day 13, month 4 even for US. If both are over 12 the text is kept.
            // If neither is, UK reads the day first and US the month first.
            val (d, mo) = when {
                a > 12 && b <= 12 -> a to b
                b > 12 && a <= 12 -> b to a
                a > 12 && b > 12 -> return@replace m.value
                loc == "UK" -> a to b
                else -> b to a
            }
            // Catches zero or values the regex still allows, such as `0/5/2024`, or `5/40/2024`,
            // where the day 40 fails; such text is left unchanged.
            if (mo !in 1..12 || d !in 1..31) return@replace m.value
            pad(y, 4) + "-" + pad(mo, 2) + "-" + pad(d, 2)
        }
    }

    /**
     * The separator is captured and referred back to, so mixed separators as in `1/2-2024` do not
     * match.
     */
    private val NUMERIC_DATE = PortRegex.py("(?<!\\d)(\\d{1,2})([/.-])(\\d{1,2})\\2(\\d{4})(?!\\d)")

    // ---------------- written-out dates ----------------

    private val MON_ABBR = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )

    private val MONTHS = linkedMapOf(
        "jan" to 1, "january" to 1, "feb" to 2, "february" to 2, "mar" to 3,
        "march" to 3, "apr" to 4, "april" to 4, "may" to 5, "jun" to 6,
        "june" to 6, "jul" to 7, "july" to 7, "aug" to 8, "august" to 8,
        "sep" to 9, "sept" to 9, "september" to 9, "oct" to 10, "october" to 10,
        "nov" to 11, "november" to 11, "dec" to 12, "december" to 12,
    )

    private val UNITS = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen".split(" ")
    private val ORD_UNITS = "first second third fourth fifth sixth seventh eighth ninth tenth eleventh twelfth thirteenth fourteenth fifteenth sixteenth seventeenth eighteenth nineteenth".split(" ")

    /**
     * Day words for 1-31: each cardinal and ordinal from one to nineteen, twenty and thirty, plus
     * compounds joined by a space or hyphen (`twenty one`, `twenty-first`). The >31 check stops
     * the thirties at `thirty-one`, and `twelveth` is also accepted as 12.
     */
    private val DAY_WORDS: Map<String, Int> = buildMap {
        UNITS.forEachIndexed { i, u -> put(u, i + 1); put(ORD_UNITS[i], i + 1) }
        put("twenty", 20); put("twentieth", 20)
        put("thirty", 30); put("thirtieth", 30)
        for ((tens, base) in listOf("twenty" to 20, "thirty" to 30)) {
            for (i in 0 until 9) {
                if (base + i + 1 > 31) continue
                for (sep in listOf(" ", "-")) {
                    put(tens + sep + UNITS[i], base + i + 1)
                    put(tens + sep + ORD_UNITS[i], base + i + 1)
                }
            }
        }
        put("twelveth", 12)
    }

    private val ORDINAL_END = PortRegex.py("(?:st|nd|rd|th)$")
    private val ORDINAL_END_I = PortRegex.py("(?:st|nd|rd|th)$", true)

    /**
     * Sorts longest first, counting separators as extra length, so the alternation tries
     * `twenty-first` before `twenty` or `first`.
     */
    private fun alt(words: List<String>): String =
        words.sortedByDescending { it.length + it.count { c -> c == ' ' || c == '-' } }
            .joinToString("|")

    private val MONTH_NAMES = MONTHS.keys.sortedByDescending { it.length }.joinToString("|")
    private val MONTH_RE = "(?P<mon>$MONTH_NAMES)\\.?"

    /**
     * The suffix test splits the day words: `first`, `second`, `third` and the `-th` words are
     * ordinals, and the rest are cardinals.
     */
    private val ORD_WORDS = DAY_WORDS.keys.filter { ORDINAL_END.containsMatchIn(it) }
    private val CARD_WORDS = DAY_WORDS.keys.filter { it !in ORD_WORDS }

    /**
     * A strong day is a numeral from 1 to 31 with an optional suffix, or an ordinal word. The
     * lookbehind stops a day from starting inside a number, fraction or time.
     */
    private val DAY_STRONG =
        "(?<![\\d/:.])(?P<day>(?:[12]\\d|3[01]|0?[1-9])(?:st|nd|rd|th)?|${alt(ORD_WORDS)})"
    private val DAY_WEAK = "(?P<day>${alt(CARD_WORDS)})"
    /**
     * Optional year from 1800 to 2399, after an optional comma. The lookahead refuses a year that
     * runs on into more numeric date parts.
     */
    private const val YEAR_RE =
        "(?:,?[ \\t]+(?P<year>1[89]\\d\\d|2[0-3]\\d\\d)(?![-/.]?\\d))?"

    /**
     * NOT_TIME follows weak month-day matches and also rejects a following digit or minute word,
     * so `may five thirty` is not taken as a date. NOT_CLOCK rejects only clock and duration
     * markers.
     */
    private const val NOT_TIME =
        "(?![ \\t]*(?:[-\u2013:.][ \\t]*\\d|\\d|am\\b|pm\\b|a\\.\\s?m|p\\.\\s?m|o'?clock|minutes?\\b|mins?\\b" +
            "|hours?\\b|hrs?\\b|thirty|fifteen|forty|twenty|ten\\b|five\\b))"
    private const val NOT_CLOCK =
        "(?![ \\t]*(?:[-\u2013:.][ \\t]*\\d|am\\b|pm\\b|a\\.\\s?m|p\\.\\s?m|o'?clock|mins?\\b|minutes?\\b" +
            "|hours?\\b|hrs?\\b|secs?\\b|seconds?\\b))"

    private const val SP = "[ \\t]+"

    private val DAY_MONTH_STRONG = PortRegex.py(
        "\\b(?:the[ \\t]+)?$DAY_STRONG${SP}(?:of${SP})?$MONTH_RE$YEAR_RE\\b",
        true,
    )

    private val MONTH_DAY_STRONG = PortRegex.py(
        "\\b$MONTH_RE${SP}(?:the[ \\t]+)?$DAY_STRONG$YEAR_RE\\b$NOT_CLOCK",
        true,
    )

    private val DAY_MONTH_WEAK = PortRegex.py(
        "\\b(?:the[ \\t]+)?$DAY_WEAK${SP}(?:of${SP})?$MONTH_RE$YEAR_RE\\b",
        true,
    )

    private val MONTH_DAY_WEAK = PortRegex.py(
        "\\b$MONTH_RE$SP$DAY_WEAK$YEAR_RE\\b$NOT_TIME",
        true,
    )

    /**
     * Year-first numeric dates with `/` or `.` only, so the dash-separated ISO output of earlier
     * passes never matches again.
     */
    private val YMD = PortRegex.py("(?<![\\d/.])(?P<y>1[89]\\d\\d|2[0-3]\\d\\d)([/.])(?P<m>0?[1-9]|1[0-2])\\2(?P<d>0?[1-9]|[12]\\d|3[01])(?![\\d/.])")

    private val D_MON_Y = PortRegex.py(
        "(?<![\\w/.-])(?P<day>[12]\\d|3[01]|0?[1-9])[-./ ](?P<mon>$MONTH_NAMES)\\.?[-./]" +
            "(?P<year>(?:1[89]|2[0-3])\\d\\d)(?![\\w/.-])",
        true,
    )

    /**
     * Two-digit-year form. The same separator must appear twice, and the lookaheads refuse a year
     * that looks like a time, a count of people or units, or the start of a range such as `5 mar
     * 24 - 26`.
     */
    private val D_MON_YY = PortRegex.py(
        "(?<![\\w/.-])(?P<day>[12]\\d|3[01]|0?[1-9])(?P<sep>[-./ ])(?P<mon>$MONTH_NAMES)\\.?" +
            "(?P=sep)(?P<year>\\d\\d)(?![\\w/:.-]|\\.\\d|\\s*(?:am|pm|a\\.m|p\\.m)\\b)" +
            "(?!\\s+(?:people|persons|guys|of us|times|miles|km|mins|minutes|hours|hrs|days|weeks|months|years)\\b)" +
            "(?!\\s*(?:[-\u2013]|(?:to|till|until|through|thru)\\b))",
        true,
    )

    private val DMYY = PortRegex.py(
        "(?<![\\d/.:])(?P<a>[0-3]?\\d)(?P<sep>[/.])(?P<b>[01]?\\d)(?P=sep)(?P<year>\\d\\d)(?![\\d/:]|\\.\\d|\\s*(?:am|pm)\\b)",
    )

    // Bare `A/B` (no year) rewrites as `d mon` under the locale, unless it is
    // followed by a digit, `/`, `.` or a time (`:MM`).
    private val DM = PortRegex.py(
        "(?<![\\d/.:])(?P<a>[0-3]?\\d)/(?P<b>[01]?\\d)(?![\\d/.]|:\\d)",
    )
    /**
     * Matches a day number or day word plus a range word at the very end of the preceding text, so
     * in `3 to 5 may` the `5 may` match is vetoed.
     */
    private val RANGE_BEFORE = PortRegex.py(
        "(?:\\d(?:st|nd|rd|th)?|${DAY_WORDS.keys.joinToString("|")})" +
            "\\s*(?:-|\u2013|to|till|until|through|thru)\\s*$",
        true,
    )
    /**
     * Nouns that mark a yearless `may 5` or `march 5` as a count rather than a date, as in `may 5
     * people`.
     */
    private val COUNT_AFTER = PortRegex.py(
        "\\s+(?:people|persons|guys|of us|times|miles|km|kms|mins|minutes|hours|hrs|days|weeks|more|years|kids|tickets)\\b",
        true,
    )
    private val LEADING_DIGITS = PortRegex.py("(\\d{1,2})")

    private val IDIOM_AFTER = PortRegex.py(
        "[ \\t]+(?:thing|things|light|class|half|floor|prize|aid|choice)\\b",
        true,
    )

    /**
     * Day words resolve through DAY_WORDS; otherwise the leading one or two digits give the day,
     * so `21st` gives 21. Returns null when neither applies.
     */
    private fun dayOf(text: String): Int? {
        val t = text.lowercase()
        DAY_WORDS[t]?.let { return it }
        LEADING_DIGITS.matchAt(t, 0)?.let { return it.groupValues[1].toInt() }
        return null
    }

    /**
     * With a year the result is ISO, so (5, 3, `2024`) gives `2024-03-05`. Without one it is the
     * day plus a lowercase month abbreviation, `5 mar`.
     */
    private fun write(day: Int, month: Int, year: String?): String =
        if (!year.isNullOrEmpty()) pad(year.toInt(), 4) + "-" + pad(month, 2) + "-" + pad(day, 2)
        else "$day ${MON_ABBR[month - 1]}"

    // Value of the named group [name] in [m], or null when it did not take part.
    private fun group(m: MatchResult, name: String): String? = m.groups[name]?.value

    /** Suppress a strong match that is really a period range, a count, or an idiom. */
    private fun vetoed(m: MatchResult, monthFirst: Boolean, text: String): Boolean {
        // The range check applies only to day-first readings, since only they begin with the day a
        // range word would come before.
        if (!monthFirst && RANGE_BEFORE.containsMatchIn(text.substring(0, m.range.first))) return true
        val after = m.range.last + 1
        // Only yearless `may` and `march` month-first matches are checked against count nouns,
        // because those two month names are also common words.
        if ((monthFirst && group(m, "mon")!!.lowercase() in listOf("may", "march")) && group(m, "year").isNullOrEmpty()) {
            if (COUNT_AFTER.matchAt(text, after) != null) return true
        }
        // When the day's first character fails isPyDigit, as with a word day, an idiom noun after
        // it vetoes the match, as in `march first thing`.
        if (monthFirst && !PortRegex.isPyDigit(group(m, "day")!![0])) {
            if (IDIOM_AFTER.matchAt(text, after) != null) return true
        }
        return false
    }

    /** Swap each locked written date for a sentinel that survives the other passes. */
    private class Locks {
        val locked = mutableListOf<String>()
        fun lock(written: String): String { locked.add(written); return "\u0000${locked.size - 1}\u0000" }
    }

    /**
     * One candidate match for [resolve] with its ranking keys; 0 ranks ahead of 1
     * (ordinal day, then digit day, then month-first, then earliest start).
     */
    private class Reading(
        val ordinal: Int,
        val digits: Int,
        val monthFirstRank: Int,
        val start: Int,
        val m: MatchResult,
        val monthFirst: Boolean,
    )

    private val byReading = compareBy<Reading>(
        { it.ordinal },
        { it.digits },
        { it.monthFirstRank },
        { it.start },
    )

    /**
     * Collects every match from all patterns that is not vetoed and ranks them. It then greedily
     * keeps the best matches that do not overlap an already kept span. In `june 5 may 2024`,
     * month-first `june 5` and day-first `5 may 2024` tie on ordinal and digit rank, so
     * month-first wins and `5 may 2024` is dropped; the result is `5 jun` (locked) followed by `
     * may 2024`.
     */
    private fun resolve(input: String, patterns: List<Pair<Regex, Boolean>>, locks: Locks): String {
        val found = mutableListOf<Reading>()
        for ((pat, monthFirst) in patterns) {
            for (m in pat.findAll(input)) {
                if (vetoed(m, monthFirst, input)) continue
                val day = group(m, "day")!!
                val digits = PortRegex.isPyDigit(day[0])
                val ordinal = ORDINAL_END_I.containsMatchIn(day)
                found.add(Reading(if (ordinal) 0 else 1, if (digits) 0 else 1,
                    if (monthFirst) 0 else 1, m.range.first, m, monthFirst))
            }
        }
        // Keep the highest-ranked non-overlapping matches (strict interval overlap).
        val kept = mutableListOf<MatchResult>()
        val taken = mutableListOf<Pair<Int, Int>>()
        for (r in found.sortedWith(byReading)) {
            val s = r.m.range.first
            val e = r.m.range.last + 1
            // Spans are half-open [s, e), so two matches where one ends exactly where the next
            // starts are both kept.
            if (taken.none { (a, b) -> e > a && s < b }) {
                kept.add(r.m); taken.add(s to e)
            }
        }
        var text = input
        // Splicing from the last match backwards keeps the offsets of earlier matches valid while
        // the text changes length.
        for (m in kept.sortedByDescending { it.range.first }) {
            val w = worded(m)
            // Only changed text is locked; a match that already reads in written form stays in
            // place as plain text.
            val repl = if (w != m.value) locks.lock(w) else w
            text = text.substring(0, m.range.first) + repl + text.substring(m.range.last + 1)
        }
        return text
    }

    private fun worded(m: MatchResult): String {
        val day = dayOf(group(m, "day")!!)
        val month = MONTHS.getValue(group(m, "mon")!!.lowercase())
        // A day that is unreadable or outside 1-31 returns the match unchanged, so resolve does
        // not lock it.
        return if (day != null && day in 1..31) write(day, month, group(m, "year"))
        else m.value
    }

    /**
     * Should [m] be locked? Not when a year or ordinal follows it in [text], nor
     * when a clock word (at / @ / by / from / till / until / around) precedes it.
     */
    private fun shouldLock(m: MatchResult, text: String): Boolean {
        // A year, an ordinal or `the` right after the match means the `d mon` may start a longer
        // date that later passes should read whole. A clock word right before it means the number
        // may be a time.
        if (AFTER_WRITTEN.matchAt(text, m.range.last + 1) != null) return false
        if (CLOCK_BEFORE.containsMatchIn(text.substring(0, m.range.first))) return false
        return true
    }

    /**
     * Matches a day number, one space and a three-letter abbreviation from MON_ABBR, with no word
     * character or slash on either side.
     */
    private val WRITTEN = PortRegex.py(
        "(?<![\\w/])(?:[12]?\\d|3[01]) (?:" + MON_ABBR.joinToString("|") + ")(?![\\w/])",
    )
    private val AFTER_WRITTEN = PortRegex.py(
        "[ \\t]*,?[ \\t]*(?:(?:1[89]|2[0-3])\\d\\d(?![-/.]?\\d)|\\d{1,2}(?:st|nd|rd|th)\\b" +
            "|the\\b|(?:" + ORD_WORDS.joinToString("|") + ")\\b)",
        true,
    )
    private val CLOCK_BEFORE = PortRegex.py(
        "(?:\\bat|@|\\bby|\\bfrom|\\btill|\\buntil|\\baround)[ \\t]*$",
        true,
    )

    /** Area entry point: canonicalise every writing of an absolute calendar date. */
    fun normalizeAllDates(input: String, locale: String = "UK"): String {
        // The locale is checked up front, so an invalid one throws before any text changes. One
        // Locks instance is shared by every pass, so all sentinels index the same list.
        val loc = checkLocale(locale)
        val locks = Locks()

        // Day-month-year forms with a named month first (never locale-dependent).
        var text = D_MON_Y.replace(input) { m ->
            val day = group(m, "day")!!.toInt()
            val month = MONTHS.getValue(group(m, "mon")!!.lowercase())
            locks.lock(write(day, month, group(m, "year")))
        }
        text = D_MON_YY.replace(text) { m ->
            val day = group(m, "day")!!.toInt()
            val month = MONTHS.getValue(group(m, "mon")!!.lowercase())
            // Two-digit years are read as 20YY, so `5-mar-24` becomes `2024-03-05`.
            locks.lock(write(day, month, "20" + group(m, "year")))
        }

        // Lock already-written `d mon` dates, unless a year or ordinal follows or a
        // clock word precedes them. Checking against the text as it stood before
        // this pass keeps earlier replacements from shifting the positions.
        val beforeWritten = text
        text = WRITTEN.replace(text) { m -> if (shouldLock(m, beforeWritten)) locks.lock(m.value) else m.value }

        // Fully numeric: locale decides; unnameable months fall through.
        text = normalizeDates(text, loc)
        // Numeric dates with two-digit years go through dayMonth and become 20YY, so UK `3/4/24`
        // gives `2024-04-03`, which is then locked.
        text = DMYY.replace(text) { m ->
            val a = m.groups["a"]!!.value.toInt(); val b = m.groups["b"]!!.value.toInt()
            val (d, mo) = dayMonth(a, b, loc) ?: return@replace m.value
            locks.lock(write(d, mo, "20" + m.groups["year"]!!.value))
        }
        // The regex already bounds the month and day, so year-first dates are only padded into ISO
        // form, without a lock.
        text = YMD.replace(text) { m ->
            "${pad(m.groups["y"]!!.value.toInt(), 4)}-${pad(m.groups["m"]!!.value.toInt(), 2)}-${pad(m.groups["d"]!!.value.toInt(), 2)}"
        }

        // Strong month-day phrases, then the ordinal-free weak pass.
        text = resolve(text, listOf(MONTH_DAY_STRONG to true, DAY_MONTH_STRONG to false), locks)
        // The weak pass runs after the strong one, so cardinal-word days can only claim text the
        // strong pass did not turn into sentinels.
        text = resolve(text, listOf(MONTH_DAY_WEAK to true, DAY_MONTH_WEAK to false), locks)

        // Bare A/B last: anything already handled stays untouched.
        text = DM.replace(text) { m ->
            val a = m.groups["a"]!!.value.toInt(); val b = m.groups["b"]!!.value.toInt()
            if (a == 24 && b == 7) return@replace m.value   // idiom
            // US `5/6` gives `6 may`, and `13/6` gives `13 jun` in either locale.
            val (d, mo) = dayMonth(a, b, loc) ?: return@replace m.value
            locks.lock(write(d, mo, null))
        }

        // Release the sentinels.
        return LOCK_RE.replace(text) { m -> locks.locked[m.groupValues[1].toInt()] }
    }

    /**
     * The locale picks the order, but a side over 12 forces that side to be the day, so US (4, 13)
     * gives day 13, month 4. If both sides are over 12, the month check fails and the null return
     * leaves the text alone.
     */
    private fun dayMonth(a: Int, b: Int, loc: String): Pair<Int, Int>? {
        var d = if (loc == "UK") a else b
        var mo = if (loc == "UK") b else a
        if (a > 12 && 12 >= b) { d = a; mo = b }
        else if (b > 12 && 12 >= a) { d = b; mo = a }
        return if (mo in 1..12 && d in 1..31) d to mo else null
    }

    /**
     * Matches the sentinel form built by Locks.lock and captures its index into locked.
     */
    private val LOCK_RE = PortRegex.py("\u0000(\\d+)\u0000")
}
