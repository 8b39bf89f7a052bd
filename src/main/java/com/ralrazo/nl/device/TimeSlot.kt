package com.ralrazo.nl.device

/**
 * Extract scheduled TIMES from the raw speech.
 * A bare hour between 1 and 12 is stored as-is and marked `ambiguous` unless a time-of-day word
 * or an am/pm suffix pins it down, so the review screen can ask instead of guessing.
 */
object TimeSlot {

  private val PARTS = linkedMapOf(
    "morning" to "am", "in the morning" to "am", "first thing" to "am",
    "breakfast" to "am", "dawn" to "am",
    "afternoon" to "pm", "in the afternoon" to "pm", "this afternoon" to "pm",
    "lunchtime" to "pm", "lunch" to "pm",
    "evening" to "pm", "in the evening" to "pm", "this evening" to "pm", "tonight" to "pm",
    "night" to "pm", "at night" to "pm", "in the night" to "pm",
    "this morning" to "am",
    "dinner" to "pm", "after work" to "pm", "end of day" to "pm", "bedtime" to "pm",
  )

  private val SUN = linkedMapOf(
    "sunset" to "SUNSET", "sunrise" to "SUNRISE", "dusk" to "SUNSET", "dawn" to "SUNRISE",
    "nightfall" to "SUNSET", "daybreak" to "SUNRISE", "first light" to "SUNRISE",
  )

  private val WORD_HOURS: Map<String, Int> =
    "one two three four five six seven eight nine ten eleven twelve".split(" ")
      .withIndex().associate { (i, w) -> w to i + 1 }

  private val WORD_MIN = linkedMapOf(
    "fifteen" to 15, "thirty" to 30, "forty five" to 45, "forty-five" to 45,
    "twenty" to 20, "ten" to 10, "five" to 5, "fifty" to 50, "forty" to 40,
  )

  /** Word amounts for relative times, in units ("half an" → 0.5). */
  private val NUM = linkedMapOf(
    "a" to 1.0, "an" to 1.0, "one" to 1.0, "two" to 2.0, "three" to 3.0,
    "four" to 4.0, "five" to 5.0, "six" to 6.0, "ten" to 10.0, "fifteen" to 15.0,
    "twenty" to 20.0, "thirty" to 30.0, "forty five" to 45.0, "half an" to 0.5,
  )

  /**
   * Longest first, because alternation takes the first branch that fits. With "forty" ahead of
   * "forty five", "seven forty five" would match only "seven forty" and fail matchEntire.
   */
  private val WORD_MIN_ALT = WORD_MIN.keys.sortedByDescending { it.length }.joinToString("|")

  /** named group `h` is the hour token (digits or a WORD_HOURS word). */
  private val CLOCK = AssemblePy.re(
    "(?<h>2[0-3]|1\\d|0?\\d|${WORD_HOURS.keys.joinToString("|")})" +
      "(?:[:.](?<m>[0-5]\\d)|\\s+(?<wm>$WORD_MIN_ALT))?" +
      "\\s*(?<sfx>am|pm|a\\.m\\.|p\\.m\\.)?(?<oc>\\s*o'?clock)?(?<ish>ish)?", ignoreCase = true,
  )
  private val LEAD = AssemblePy.re(
    "^(?:starting at|starting|at|@|for|from|on|around|about|approx|roughly|by|before|after" +
      "|till|until|til|up to|to)\\s+", ignoreCase = true,
  )
  // A range is "<start> - <end>" (hyphen, en dash, "to", "till", "until", "and");
  // each side is a clock, with the am/pm suffix carried across when only one side has it.
  private val RANGE = AssemblePy.re(
    "^(?:from\\s+|between\\s+)?(?<a>.+?)\\s*(?:-|\u2013|to|till|until|til|and)\\s*(?<b>[^-\u2013]+)$",
    ignoreCase = true,
  )
  // "in 10 minutes" / "after two hours" - a duration FROM NOW, stored in minutes.
  private val REL = AssemblePy.re(
    "^(?:in|after)\\s+(?<n>\\d+|a|an|one|two|three|four|five|six|ten|fifteen|twenty|thirty|forty five|half an)" +
      "\\s+(?<u>minutes?|mins?|hours?|hrs?)$", ignoreCase = true,
  )
  private val WS = AssemblePy.re("\\s+")

  private class Clock(val hour: Int, val minute: Int, val sfx: String?, val ish: Boolean, val oclock: Boolean)

  private fun clock(text: String): Clock? {
    val t = AssemblePy.strip(text).lowercase()
    // CLOCK has no words for these. Midnight takes "am" so hhmm gives 00:00.
    if (t == "noon" || t == "midday") return Clock(12, 0, "pm", false, false)
    if (t == "midnight") return Clock(12, 0, "am", false, false)
    val m = CLOCK.matchEntire(t) ?: return null
    val h = m.groups["h"]!!.value
    val hour = WORD_HOURS[h] ?: AssemblePy.int_(h)
    val mText = m.groups["m"]?.value
    val wm = m.groups["wm"]?.value
    val minute = when {
      !mText.isNullOrEmpty() -> AssemblePy.int_(mText)
      !wm.isNullOrEmpty() -> WORD_MIN.getValue(wm)
      else -> 0
    }
    var sfx = m.groups["sfx"]?.value?.takeIf { it.isNotEmpty() }?.replace(".", "")
    val ish = m.groups["ish"]?.value?.isNotEmpty() == true
    // An hour of 13 or more is already 24-hour. Any am/pm is ignored and it is never ambiguous.
    if (hour > 12) return Clock(hour, minute, "24h", ish, false)
    val oclock = m.groups["oc"]?.value?.isNotEmpty() == true
    return Clock(hour, minute, sfx, ish, oclock)
  }

  private fun hhmm(hour: Int, minute: Int, sfx: String?): Pair<String, Boolean> {
    return when {
      sfx == "24h" -> AssemblePy.pad2(hour) + ":" + AssemblePy.pad2(minute) to false
      sfx == "am" || sfx == "pm" -> {
        // hour % 12 maps 12am to 00 and 12pm to 12. For example, 7pm → 19:00.
        val h = hour % 12 + (if (sfx == "pm") 12 else 0)
        AssemblePy.pad2(h) + ":" + AssemblePy.pad2(minute) to false
      }
      else -> {
        // A bare 0 can only mean midnight, so it is not ambiguous.
        if (hour == 0) {
          "00:" + AssemblePy.pad2(minute) to false
        } else {
          val out = if (hour == 12) "12:" + AssemblePy.pad2(minute)
          else AssemblePy.pad2(hour) + ":" + AssemblePy.pad2(minute)
          out to true // bare 1-12: which half of the day
        }
      }
    }
  }

  private fun num(w: String): String = (WORD_HOURS[w]?.toString()) ?: w

  /**
   * Speech slips fixed before parsing.
   */
  private fun tidy(value: String): String {
    var v = value
    // "a.m." / "p. m" → am / pm
    v = AssemblePy.re("\\b([ap])\\.\\s?m\\.?(?!\\w)").replace(v) { it.groupValues[1] + "m" }
    // "at 7am pm" / "7 am am"
    v = AssemblePy.re("(am|pm)\\s*(am|pm)\\b").replace(v) { it.groupValues[1] }
    // "930pm" / "715am"
    v = AssemblePy.re("\\b(1[0-2]|[1-9])([0-5]\\d)(am|pm)\\b")
      .replace(v) { "${it.groupValues[1]}:${it.groupValues[2]}${it.groupValues[3]}" }
    // "half ten" / "half past seven"
    v = AssemblePy.re("\\bhalf (?:past )?$HOUR\\b")
      .replace(v) { num(it.groupValues[1]) + ":30" }
    // "seven hundred" / "seven hundred and thirty"
    v = AssemblePy.re(
      "\\b$HOUR hundred(?: and ($WORD_MIN_ALT|\\d\\d))?\\b",
    ).replace(v) { m ->
      val g2 = m.groups[2]?.value
      // Group 2 is a minute word or two digits; when absent it is 0. "seven hundred and thirty" →
      // "7:30".
      val minutes = g2?.let { WORD_MIN[it] ?: if (it.isEmpty()) 0 else AssemblePy.int_(it) } ?: 0
      num(m.groupValues[1]) + ":" + AssemblePy.pad2(minutes)
    }
    // "5 5pm" / "4 4pm"
    v = AssemblePy.re("\\b(\\d{1,2}) (\\1(?::\\d\\d)?\\s*(?:am|pm))\\b").replace(v) { it.groupValues[2] }
    return v
  }

  /**
   * Parse the time of day out of the raw utterance. `ambiguous` is set when a bare 1–12 hour gave
   * no am/pm signal from the words or the context (parts of the day).
   */
  fun toTimeFields(value: String): TimeFields {
    // Lowercasing and collapsing whitespace come first because tidy's patterns are lowercase and
    // single-spaced.
    var v = tidy(WS.replace(AssemblePy.strip(value).lowercase(), " "))
    if (v.isEmpty()) return TimeFields(unread = value)

    // "in 10 minutes" / "after two hours" - a duration from now, in minutes.
    REL.find(v)?.let { rel ->
      val nText = rel.groups["n"]!!.value
      val factor = if (rel.groups["u"]!!.value.startsWith("h")) 60L else 1L
      val whole = when {
        nText.isNotEmpty() && nText.all { it.isDigit() } ->
          // saturating: a mangled number must not overflow or crash the parser
          nText.fold(0L) { a, c ->
            if (a > (Long.MAX_VALUE - 9) / 10) return@fold Long.MAX_VALUE
            a * 10 + c.digitToInt()
          }.let { end ->
            if (end > Long.MAX_VALUE / factor) Long.MAX_VALUE else end * factor
          }
        else -> NUM[nText]?.let { (it * factor).toLong() } ?: return TimeFields(unread = value)
      }
      return TimeFields(inMinutes = whole)
    }
    // REL is anchored at the end. This prefix test still catches "in an hour" followed by extra
    // words.
    if (v.startsWith("in an hour") || v == "in half an hour") {
      return TimeFields(inMinutes = if (v == "in half an hour") 30L else 60L)
    }

    // Sunrise/sunset, optionally "before/after sunset".
    for ((_, sun, pat) in SUN_RES) {
      if (pat.containsMatchIn(v)) {
        val offset = when {
          BEFORE.containsMatchIn(v) -> "before"
          AFTER.containsMatchIn(v) -> "after"
          else -> null
        }
        return TimeFields(sun = sun, sunOffset = offset)
      }
    }

    // Part of day — the first (longest) matching phrase wins and is cut out of the text.
    var part: String? = null
    // PART_RES is sorted longest first, so "in the morning" is cut whole instead of leaving "in
    // the" behind.
    for ((p, pat) in PART_RES) {
      if (pat.containsMatchIn(v)) {
        part = p
        v = pat.replace(v, " ")
        break
      }
    }
    // This drops a dangling word left by the cut, e.g. "7 in morning" → "7 in" → "7".
    v = AssemblePy.strip(TRAILING_WORD.replace(WS.replace(v, " "), ""), " ,")
    // by, approx and endOnly must be read before LEAD strips the words they test for.
    val by = v.startsWith("by ")
    var approx = APPROX.containsMatchIn(v)
    val endOnly = END_ONLY.containsMatchIn(v)
    // Leads can stack, e.g. "until about 5" → "5".
    while (LEAD.containsMatchIn(v)) v = LEAD.replaceFirst(v, "")
    // a lone lead word left over carries no time.
    v = BARE_LEAD.replace(AssemblePy.strip(v, " ,"), "")

    // Parts of day bring their own am/pm for a clock that has none.
    // PARTS is total over PART_RES' keys — the strict read IS the invariant.
    val implied = part?.let { PARTS.getValue(it) }
    // Twelve at night is midnight.
    fun impliedFor(hour: Int) = if (hour == 12 && part?.contains("night") == true) "am" else implied

    // Only a part of day remains, e.g. "this evening" → part "evening".
    if (v.isEmpty()) {
      return if (part != null) {
        TimeFields(part = part.replace("in the ", "").replace("this ", "").replace("at ", ""), approx = approx, by = by)
      } else {
        TimeFields(unread = value)
      }
    }
    // A whole clock is tried before a range. CLOCK needs a full match, so "5-7" falls through to
    // RANGE.
    clock(v)?.let { one ->
      val sfx = one.sfx ?: impliedFor(one.hour)
      val (stored, amb) = hhmm(one.hour, one.minute, sfx)
      if (one.ish) approx = true
      return TimeFields(
        start = if (endOnly) null else stored, end = if (endOnly) stored else null,
        approx = approx, by = by, ambiguous = amb,
      )
    }
    RANGE.find(v)?.let { rng ->
      val a = clock(rng.groups["a"]!!.value)
      val b = clock(rng.groups["b"]!!.value)
      if (a != null && b != null) {
        var sa = a.sfx ?: implied
        var sb = b.sfx ?: impliedFor(b.hour)
        // One side's am/pm carries to the other, flipping if the hour wraps. "11 to 2pm": 11 > 2,
        // so start is am → 11:00–14:00. "9 to 11am": 9 ≤ 11 → 09:00–11:00.
        if (sa == null && (sb == "am" || sb == "pm")) {
          sa = if (a.hour % 12 <= b.hour % 12) sb else (if (sb == "pm") "am" else "pm")
        }
        // "9pm to 1": 1 < 9, so end is am → 21:00–01:00. A "24h" side never carries.
        if (sb == null && (sa == "am" || sa == "pm")) {
          sb = if (b.hour % 12 >= a.hour % 12) sa else (if (sa == "am") "pm" else "am")
        }
        val (s, amA) = hhmm(a.hour, a.minute, sa)
        val (e, amB) = hhmm(b.hour, b.minute, sb)
        return TimeFields(start = s, end = e, approx = approx, by = by, ambiguous = amA || amB)
      }
    }
    return TimeFields(unread = value)
  }

  /** Reads an end time from [value], parsing from the first digit or midnight/noon/midday on. */
  fun toEndField(value: String): EndField {
    // Parsing starts at the first digit or noon/midnight word, skipping leading words. On failure
    // the input comes back unread.
    val m = END_CLOCK.find(value) ?: return EndField(null, false, value)
    val f = toTimeFields(AssemblePy.slice(value, m.range.first))
    val t = f.end ?: f.start
    // Only a fully read result counts. An end-only value such as "until 6" is taken from end.
    if (f.unread == null && t != null) return EndField(t, f.ambiguous, null)
    return EndField(null, false, value)
  }

  /** Where a clock-shaped value starts. */
  private val END_CLOCK = AssemblePy.re("\\d|\\b(?:midnight|noon|midday)\\b", ignoreCase = true)

  private const val HOUR = "(\\d{1,2}|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)"

  private val PART_RES = PARTS.keys.sortedByDescending { it.length }
    .map { it to AssemblePy.re("\\b$it\\b") }
  private val SUN_RES = SUN.map { (word, sun) -> Triple(word, sun, AssemblePy.re("\\b$word\\b")) }
  private val BEFORE = AssemblePy.re("\\b(?:before|just before)\\b")
  private val AFTER = AssemblePy.re("\\bafter\\b")
  private val TRAILING_WORD = AssemblePy.re("\\b(?:this|the|in)\\b\\s*$")
  private val APPROX = AssemblePy.re("\\b(?:around|about|approx|roughly)\\b")
  private val END_ONLY = AssemblePy.re("^(?:till|until|til|up to|to)\\s")
  /**
   * LEAD needs trailing whitespace, so a lone lead word survives it and is removed here.
   */
  private val BARE_LEAD = AssemblePy.re("^(?:for|at|in|on|by|from)$")
}
