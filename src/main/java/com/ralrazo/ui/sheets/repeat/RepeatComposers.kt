/*
 * Builds and parses the short text rules used for repeating calendar entries, and supplies the
 * small Compose controls that the repeat composers draw with. Each build function turns one
 * composer state into a Pattern that holds the rule text, an English summary and the ComposerType.
 * A leading "!" on the rule marks it as an exception. The parse functions go the other way: they
 * match a rule string against the regexes at the top and return a state, or null when the text
 * does not fit. Where both sides exist they share shapes such as the ", " joiner of weekday rules
 * and the omitted "Any" category argument, so a change to one side needs the same change on the
 * other.
 */
package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.ui.components.CaretIcon
import com.example.cal.enums.MissingDayPolicy

import java.util.Locale

/**
 * Matches a monthday rule made of an optional "!", a signed day number, "Month", an optional month
 * interval and an optional "(CLAMP)" or "(NEXT)" group. The groups are day, interval and policy
 * word, and absent optional groups come back as empty strings.
 */
private val MONTHDAY_DSL_REGEX = Regex("^!?(-?\\d+)Month(\\d+)?(?:\\((CLAMP|NEXT)\\))?$")
/**
 * Same shape for yeardate rules, with a three-letter English month in place of "Month", so
 * "29Feb4(NEXT)" gives day 29, month Feb, interval 4 and policy NEXT. The pattern does no range
 * check on the day.
 */
private val YEARDATE_DSL_REGEX = Regex("^!?(\\d+)(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)(\\d+)?(?:\\((CLAMP|NEXT)\\))?$")
/**
 * Sort order for weekday rule parts, with Monday first and the two shortcuts last.
 * buildWeekdaysDsl places any key missing from this list after all of these.
 */
private val WeekOrder = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "WD", "WE")
/**
 * One weekday token with an optional interval, e.g. "Tue2". "WD" and "WE" do not match, so they
 * are handled before this regex is tried.
 */
private val WEEKDAY_DSL_REGEX = Regex("^(Mon|Tue|Wed|Thu|Fri|Sat|Sun)(\\d+)?$")
/**
 * A category name (a letter first, then letters or digits) with an optional parenthesized
 * argument. The argument group runs up to the last ")", so "Tag(a(b))" gives the argument "a(b)".
 */
private val CATEGORY_DSL_REGEX = Regex("^([A-Za-z][A-Za-z0-9]*)(?:\\((.+)\\))?$")

@Composable
fun CtlRow(
  label: String,
  content: @Composable androidx.compose.foundation.layout.FlowRowScope.() -> Unit,
) {
  // The label is the first flow item, so when width runs out the label and the controls wrap onto
  // further lines as separate items.
  FlowRow(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    itemVerticalAlignment = Alignment.CenterVertically,
  ) {
    CtlLabel(label)
    content()
  }
}

@Composable
fun CtlLabel(text: String) {
  val colors = LocalCalendarColors.current
  Text(text = text, color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Hint(text: String) {
  val colors = LocalCalendarColors.current
  Text(
    text = text,
    color = colors.muted,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    lineHeight = 17.sp,
  )
}

@Composable
fun Stepper(
  valueText: String,
  onDecrement: () -> Unit,
  onIncrement: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    StepperButton("−", onDecrement)
    // The minimum width keeps the two 30dp buttons from moving closer together when the value text
    // is short.
    Text(
      text = valueText,
      modifier = Modifier.widthIn(min = 58.dp),
      color = colors.text,
      fontSize = 13.5.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
    )
    StepperButton("+", onIncrement)
  }
}

@Composable
private fun StepperButton(
  symbol: String,
  onClick: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  // clickable is on the 30dp box itself, so the whole square reacts to taps, not only the symbol.
  Box(
    modifier =
      Modifier
        .size(30.dp)
        .background(colors.surface2, RoundedCornerShape(8.dp))
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Text(text = symbol, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
}

/**
 * Custom trigger + popup list, using an anchored [DropdownMenu].
 */
@Composable
fun DropdownSelect(
  options: List<Pair<String, String>>, // label to value
  selectedValue: String,
  onSelect: (String) -> Unit,
) {
  val colors = LocalCalendarColors.current
  // The open state is local to this call site and is cleared both by choosing an item and by
  // dismissing the menu.
  var expanded by remember { mutableStateOf(false) }
  // When no option carries selectedValue, the trigger shows the first option's label, yet no menu
  // item is highlighted. With no options at all the trigger shows an empty string.
  val currentLabel = options.firstOrNull { it.second == selectedValue }?.first ?: options.firstOrNull()?.first.orEmpty()

  // The Box is the anchor for the DropdownMenu, so the popup opens against the trigger row.
  Box(contentAlignment = Alignment.TopStart) {
    Row(
      modifier =
        Modifier
          .background(colors.surface2, RoundedCornerShape(8.dp))
          .border(1.dp, colors.border, RoundedCornerShape(8.dp))
          .clickable { expanded = true }
          .padding(start = 12.dp, top = 9.dp, end = 9.dp, bottom = 9.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text(text = currentLabel, color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      CaretIcon(modifier = Modifier.size(9.dp), color = colors.muted)
    }
    // DisableSelection keeps the menu labels from being selectable when the dropdown sits inside a
    // selection container.
    DisableSelection {
      DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        modifier = Modifier.background(colors.surface),
      ) {
        // Options are matched by value, so two options with the same value would both be
        // highlighted, and the trigger would show the first of them.
        options.forEach { (label, value) ->
          DropdownMenuItem(
            text = {
              Text(
                text = label,
                fontSize = 13.sp,
                fontWeight = if (value == selectedValue) FontWeight.Bold else FontWeight.SemiBold,
                color = if (value == selectedValue) colors.accent else colors.text,
              )
            },
            onClick = {
              onSelect(value)
              expanded = false
            },
            modifier = Modifier.handCursor(),
            colors = MenuDefaults.itemColors(),
          )
        }
      }
    }
  }
}

/**
 * Numeric percent input clamped to [range]. The `%` is part of the input box. The typed digits
 * (at most three) are kept as text so the field can be emptied while editing; each parseable
 * edit reports the clamped value. On the IME Done action an empty field resets to [value],
 * otherwise the clamped value is shown and reported.
 */
@Composable
fun PercentInput(
  value: Int,
  range: IntRange,
  onValueChange: (Int) -> Unit,
) {
  val colors = LocalCalendarColors.current
  // Keyed on value, so whenever the caller passes a different value the edit text is rebuilt from
  // it and any partial typing is dropped.
  var text by remember(value) { mutableStateOf(value.toString()) }
  // Runs only on the IME Done action. Example: with range 0..100 and text "250", parsed is 250,
  // clamped is 100, and the field then shows and reports 100.
  fun commit() {
    val parsed = text.filter { it.isDigit() }.take(3).toIntOrNull()
    if (parsed == null) {
      text = value.toString()
    } else {
      val clamped = parsed.coerceIn(range)
      text = clamped.toString()
      onValueChange(clamped)
    }
  }
  Row(
    modifier =
      Modifier
        .widthIn(min = 92.dp)
        .background(colors.surface2, RoundedCornerShape(8.dp))
        .border(1.dp, colors.border, RoundedCornerShape(8.dp))
        .padding(horizontal = 14.dp, vertical = 11.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
  ) {
    // Non-digits are dropped and only the first three digits are kept, so a pasted "1a25%" becomes
    // "125". The text is left unclamped while typing: with range 0..100, "125" stays on screen
    // while 100 is reported. An empty field reports nothing.
    BasicTextField(
      value = text,
      onValueChange = { raw ->
        val digits = raw.filter { it.isDigit() }.take(3)
        text = digits
        digits.toIntOrNull()?.let { onValueChange(it.coerceIn(range)) }
      },
      modifier = Modifier.width(30.dp),
      textStyle = TextStyle(color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { commit() }),
      singleLine = true,
      cursorBrush = SolidColor(colors.accent),
    )
    // The percent sign is plain text beside the field, so it cannot be deleted or typed over.
    Text(text = "%", color = colors.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }
}

@Composable
fun DayChip(
  label: String,
  selected: Boolean,
  wide: Boolean = false,
  onClick: () -> Unit,
) {
  val colors = LocalCalendarColors.current
  // Narrow chips keep at least 40dp so the seven day chips come out at similar widths. Wide chips
  // instead size to their label with more horizontal padding.
  Box(
    modifier =
      Modifier
        .then(if (wide) Modifier else Modifier.widthIn(min = 40.dp))
        .height(34.dp)
        .background(if (selected) colors.accentBg else colors.surface2, RoundedCornerShape(9.dp))
        .border(
          width = 1.5.dp,
          color = if (selected) colors.accent else Color.Transparent,
          shape = RoundedCornerShape(9.dp),
        ).clickable(onClick = onClick)
        .padding(horizontal = if (wide) 12.dp else 6.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = label,
      color = if (selected) colors.accent else colors.muted,
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}

/** The 7 weekday toggle chips, optionally followed by the Weekdays/Weekends shortcut pair. */
@Composable
fun DayChipRow(
  selectedDays: List<String>,
  onToggleDay: (String) -> Unit,
  includeShortcuts: Boolean = true,
) {
  // These keys must match the day keys that WeekOrder, WEEKDAY_DSL_REGEX and dayFullSingular read.
  val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
  FlowRow(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    days.forEach { d -> DayChip(label = d, selected = d in selectedDays) { onToggleDay(d) } }
    // The shortcuts toggle their own "WD" and "WE" keys. Nothing here adds or removes the separate
    // day keys when a shortcut is chosen.
    if (includeShortcuts) {
      DayChip(label = "Weekdays", selected = "WD" in selectedDays, wide = true) { onToggleDay("WD") }
      DayChip(label = "Weekends", selected = "WE" in selectedDays, wide = true) { onToggleDay("WE") }
    }
  }
}

// ---- Cycle ----

fun buildCycleDsl(state: CycleComposerState, isException: Boolean): Pattern? {
  // Within-day rules are built by buildWithinDayDsl, and the unit and interval below are not read
  // on that path.
  if (state.withinDay) return buildWithinDayDsl(state, isException)
  val e = if (isException) "!" else ""
  // Interval 1 drops the number from both the rule and the summary. Unit "week" with interval 3
  // gives "Weekly3" and "Every 3 weeks", while interval 1 gives "Weekly" and "Every week". An
  // exception adds "!", as in "!Weekly3". Any other unit string returns null.
  return when (state.unit) {
    "day" -> {
      val dsl = if (state.interval == 1) "Day" else "Day${state.interval}"
      Pattern("${e}${dsl}", if (state.interval == 1) "Every day" else "Every ${state.interval} days", ComposerType.CYCLE)
    }
    "week" -> {
      val dsl = if (state.interval == 1) "Weekly" else "Weekly${state.interval}"
      Pattern("${e}${dsl}", if (state.interval == 1) "Every week" else "Every ${state.interval} weeks", ComposerType.CYCLE)
    }
    "month" -> {
      val dsl = if (state.interval == 1) "Monthly" else "Monthly${state.interval}"
      Pattern("${e}${dsl}", if (state.interval == 1) "Every month" else "Every ${state.interval} months", ComposerType.CYCLE)
    }
    "year" -> {
      val dsl = if (state.interval == 1) "Yearly" else "Yearly${state.interval}"
      Pattern("${e}${dsl}", if (state.interval == 1) "Every year" else "Every ${state.interval} years", ComposerType.CYCLE)
    }
    else -> null
  }
}

// ---- Weekdays ----

fun buildWeekdaysDsl(state: WeekdaysComposerState, isException: Boolean): Pattern? {
  // With no selected day there is no rule, so null is returned rather than an empty pattern.
  if (state.days.isEmpty()) return null
  val e = if (isException) "!" else ""
  // Sorting by WeekOrder makes the rule text independent of the order in which days were picked.
  val ordered = state.days.sortedWith(compareBy { key -> WeekOrder.indexOf(key).let { if (it < 0) WeekOrder.size else it } })
  // Every part carries its own "!" and the interval, except the shortcuts, which never get a
  // number. Example: days Fri, WD, Mon with interval 2 sort to Mon, Fri, WD and give "Mon2, Fri2,
  // WD" with the summary "Every 2nd week: Mondays & Fridays & Weekdays".
  val parts = ordered.map { day -> e + if (state.weekInterval != 1 && day !in listOf("WD", "WE")) "${day}${state.weekInterval}" else day }
  val dayNames = ordered.map { dayFullPlural(it) }
  val period = if (state.weekInterval == 1) "" else "Every ${ordinalText(state.weekInterval)} week: "
  return Pattern(parts.joinToString(", "), period + dayNames.joinToString(" & "), ComposerType.WEEKDAYS)
}

fun parseWeekdaysComposerState(dsl: String): WeekdaysComposerState? {
  // Splits on commas and trims, matching the ", " joiner that buildWeekdaysDsl writes. Empty
  // pieces from stray commas are dropped.
  val tokens = dsl.split(",").map { it.trim() }.filter { it.isNotEmpty() }
  if (tokens.isEmpty()) return null
  // Either every token starts with "!" or none does, and a mix returns null. The negation itself
  // is not kept in the returned state.
  val negated = tokens.map { it.startsWith("!") }
  if (negated.distinct().size != 1) return null
  val days = mutableListOf<String>()
  val intervals = mutableSetOf<Int>()
  for (token in tokens.map { it.removePrefix("!") }) {
    // Shortcuts carry no interval, so they add nothing to the interval set.
    if (token == "WD" || token == "WE") {
      days.add(token)
      continue
    }
    val m = WEEKDAY_DSL_REGEX.matchEntire(token) ?: return null
    days.add(m.groupValues[1])
    intervals.add(m.groupValues[2].toIntOrNull() ?: 1)
  }
  // Every numbered or plain day token must agree on one interval, with a plain day counting as 1.
  // So "Mon2, Fri2" gives 2, while "Mon2, Fri3" and "Mon, Fri2" return null. A rule made only of
  // shortcuts gets 1.
  val interval =
    intervals.singleOrNull() ?: if (intervals.isEmpty()) {
      1
    } else {
      return null
    }
  // A zero interval such as "Mon0" is rejected, and so is any repeated key, e.g. "Mon, Mon".
  if (interval < 1 || days.distinct().size != days.size) return null
  return WeekdaysComposerState(days, interval)
}

fun parseCategoryComposerState(
  dsl: String,
  known: Collection<String>?,
): CategoryComposerState? {
  // Only one leading "!" is removed, and the negation is not kept in the state.
  val body = dsl.trim().removePrefix("!")
  val m = CATEGORY_DSL_REGEX.matchEntire(body) ?: return null
  val category = m.groupValues[1]
  // A null known collection skips the check. Otherwise a category name not in it returns null.
  if (known != null && category !in known) return null
  // Group 2 is empty when there are no parentheses, and an empty or blank argument becomes "Any",
  // the same value buildCategoryDsl leaves out of the rule.
  return CategoryComposerState(category, m.groupValues[2].ifBlank { "Any" })
}

// ---- Monthday ----

fun buildMonthdayDsl(
  state: MonthdayComposerState,
  isException: Boolean,
): Pattern {
  val e = if (isException) "!" else ""
  val day = state.day
  // Counting from the end is written as a negative day. Example: day 2 from the end with interval
  // 3 gives "-2Month3" followed by the policy suffix, and the summary "The 2nd-from-last day of
  // every 3 months".
  val signedDay = if (state.dayFrom == "end") -day else day
  val base = "${signedDay}Month"
  val dsl = if (state.monthInterval == 1) base else "${base}${state.monthInterval}"
  val policySuffix = MissingDayPolicy.suffixFor(state.policy)
  // Day 1 counted from the end reads "The last day" rather than "The 1st-from-last day".
  val dayText = if (state.dayFrom == "end") if (day == 1) "The last day" else "The ${ordinalText(day)}-from-last day" else "The ${ordinalText(day)}"
  val every = if (state.monthInterval == 1) "of every month" else "of every ${state.monthInterval} months"
  return Pattern("${e}${dsl}${policySuffix}", "$dayText $every", ComposerType.MONTHDAY)
}

/**
 * Only days counted from the start are passed to dayCanOutrunAMonth; any other dayFrom returns
 * false.
 */
fun monthdayNeedsShortMonthChoice(
  dayFrom: String,
  day: Int,
): Boolean = dayFrom == "start" && dayCanOutrunAMonth(day)

fun parseMonthdayComposerState(dsl: String): MonthdayComposerState? {
  // The interval and policy groups are empty when absent. An empty interval becomes 1, and the
  // empty policy word still goes to MissingDayPolicy.fromSuffix.
  val m = MONTHDAY_DSL_REGEX.matchEntire(dsl) ?: return null
  val signedDay = m.groupValues[1].toIntOrNull() ?: return null
  // Day zero has no start or end reading and is rejected. The sign picks dayFrom and the magnitude
  // becomes day, so "-3Month" gives day 3 counted from the end. A leading "!" is accepted but not
  // kept.
  if (signedDay == 0) return null
  val day = kotlin.math.abs(signedDay)
  val monthInterval = m.groupValues[2].toIntOrNull() ?: 1
  val dayFrom = if (signedDay < 0) "end" else "start"
  // Parsed states are marked policyAsked = true whether or not the rule had a policy group.
  return MonthdayComposerState(
    dayFrom = dayFrom,
    day = day,
    monthInterval = monthInterval,
    policy = MissingDayPolicy.fromSuffix(m.groupValues[3]),
    policyAsked = true,
  )
}

// ---- Nth Weekday ----

fun buildNthweekdayDsl(
  state: NthweekdayComposerState,
  isException: Boolean,
): Pattern {
  val e = if (isException) "!" else ""
  // "Last" maps to -1 and "2nd" to 2. An ordinal whose number cannot be read falls back to 1.
  val ordNum = ordinalToNumber(state.ordinal)
  val ordLabel = state.ordinal.lowercase(Locale.ROOT)
  val dayLabel = dayFullSingular(state.day)
  // Any period other than "month" or "year" is treated as a month abbreviation. Example: Last Fri
  // of "Oct" with year interval 2 gives "-1__Fri__OF__Oct2" and "Last Friday of October, every 2nd
  // year".
  return if (state.period != "month" && state.period != "year") {
    val yrSuffix = if (state.yearInterval > 1) state.yearInterval.toString() else ""
    val dsl = "${e}${ordNum}__${state.day}__OF__${state.period}${yrSuffix}"
    val label =
      "${ordLabel.replaceFirstChar { it.uppercase() }} $dayLabel of ${monthFullFromAbbr(state.period)}" +
        if (state.yearInterval > 1) ", every ${ordinalText(state.yearInterval)} year" else ""
    Pattern(dsl, label, ComposerType.NTHWEEKDAY)
  } else if (state.period == "year") {
    val dsl = "${e}${ordNum}__${state.day}__OF__YEAR"
    Pattern(dsl, "${ordLabel.replaceFirstChar { it.uppercase() }} $dayLabel of the year", ComposerType.NTHWEEKDAY)
  } else if (state.day == "WORKDAY") {
    val dsl = "${e}${ordNum}__WORKDAY__OF__MONTH"
    Pattern(dsl, "${ordLabel.replaceFirstChar { it.uppercase() }} workday of the month", ComposerType.NTHWEEKDAY)
  } else {
    val interval = if (state.monthInterval > 1) state.monthInterval.toString() else ""
    val period = if (state.monthInterval == 1) "of the month" else "of every ${state.monthInterval} months"
    // byWeek puts an underscore between the number and the day and changes the summary. 2nd Tue
    // with byWeek and interval 3 gives "2_Tue3" and "Tuesday of week 2 of every 3 months"; without
    // byWeek it gives "2Tue3" and "2nd Tuesday of every 3 months".
    if (state.day != "WD" && state.day != "WE") {
      val sep = if (state.byWeek) "_" else ""
      val dsl = "${e}${ordNum}${sep}${state.day}${interval}"
      val label =
        if (state.byWeek) {
          "$dayLabel of week $ordNum $period"
        } else {
          "${ordLabel.replaceFirstChar { it.uppercase() }} $dayLabel $period"
        }
      Pattern(dsl, label, ComposerType.NTHWEEKDAY)
    } else {
      val dsl = "${e}${ordNum}${state.day}${interval}"
      Pattern(dsl, "${ordLabel.replaceFirstChar { it.uppercase() }} $dayLabel $period", ComposerType.NTHWEEKDAY)
    }
  }
}

// ---- Yeardate ----

fun buildYeardateDsl(
  state: YeardateComposerState,
  isException: Boolean,
): Pattern {
  val e = if (isException) "!" else ""
  // Example: 25 Dec yearly gives "25Dec" and "Every 25 December". Every 4th year on 29 Feb gives
  // "29Feb4" plus the policy suffix, with "Every 29 February, every 4th year".
  val base = "${state.day}${state.month}"
  val dsl = if (state.yearInterval == 1) base else "${base}${state.yearInterval}"
  val policySuffix = MissingDayPolicy.suffixFor(state.policy)
  val rec =
    "Every ${state.day} ${monthFullFromAbbr(state.month)}" +
      if (state.yearInterval == 1) "" else ", every ${ordinalText(state.yearInterval)} year"
  return Pattern("${e}${dsl}${policySuffix}", rec, ComposerType.YEARDATE)
}

fun parseYeardateComposerState(dsl: String): YeardateComposerState? {
  // A leading "!" is accepted by the regex but not kept, and the day is not checked against the
  // length of the month.
  val m = YEARDATE_DSL_REGEX.matchEntire(dsl) ?: return null
  val day = m.groupValues[1].toIntOrNull() ?: return null
  val month = m.groupValues[2]
  val yearInterval = m.groupValues[3].toIntOrNull() ?: 1
  return YeardateComposerState(
    day = day,
    month = month,
    yearInterval = yearInterval,
    policy = MissingDayPolicy.fromSuffix(m.groupValues[4]),
    policyAsked = true,
  )
}

// ---- Onedate ----

fun buildOnedateDsl(
  state: OnedateComposerState,
  isException: Boolean,
): Pattern {
  val e = if (isException) "!" else ""
  // The rule is the date's own string form, while the summary spells the month with monthAbbr3.
  // Exceptions drop the "On ... only" wrapping and show the bare date.
  val dsl = "${e}${state.date}"
  val nice = "${state.date.dayOfMonth} ${monthAbbr3(state.date.monthNumber)} ${state.date.year}"
  return Pattern(dsl, if (isException) nice else "On $nice only", ComposerType.ONEDATE)
}

// ---- Category ----

fun buildCategoryDsl(
  state: CategoryComposerState,
  isException: Boolean,
): Pattern? {
  // A blank category gives no rule. Member "Any" means no argument, which is the value
  // parseCategoryComposerState gives back for a rule without parentheses.
  if (state.category.isBlank()) return null
  val e = if (isException) "!" else ""
  val arg = if (state.member != "Any") "(${state.member})" else ""
  val dsl = "${e}${state.category}$arg"
  return Pattern(dsl, categoryDisplayName(state.category), ComposerType.CATEGORY)
}

// ---- Adjusted ----

fun buildAdjustedDsl(
  state: AdjustedComposerState,
  isException: Boolean,
): Pattern {
  val e = if (isException) "!" else ""
  // A yeardate anchor is written as a day plus a month code, such as "1Jan". Any other anchorKind
  // uses the date's string form.
  val anchorPart = if (state.anchorKind == "yeardate") "${state.anchorDay}${state.anchorMonth}" else "${state.anchorDate}"
  // Example: type WORKDAY, direction ">=" and anchor 1 Jan give "WORKDAY~>=1Jan" and "The workday
  // on or after 1 January". A direction outside the four listed operators is labelled "nearest
  // to".
  val dsl = "${e}${state.type}~${state.direction}$anchorPart"
  val typeLabel = adjustedTypeLabel(state.type)
  val dirLabel = adjustedDirLabel(state.direction)
  val anchorLabel =
    if (state.anchorKind == "yeardate") {
      "${state.anchorDay} ${monthFullFromAbbr(state.anchorMonth)}"
    } else {
      "${state.anchorDate.dayOfMonth} ${monthAbbr3(state.anchorDate.monthNumber)} ${state.anchorDate.year}"
    }
  return Pattern(dsl, "The $typeLabel $dirLabel $anchorLabel", ComposerType.ADJUSTED)
}

// ---- Moon ----

fun buildMoonDsl(
  state: MoonComposerState,
  isException: Boolean,
): Pattern? {
  val e = if (isException) "!" else ""
  // The half value is upper-cased in the rule and lower-cased in the summary, and it is dropped
  // when it is "Any". Phase mode does not use it.
  val halfSuffix = if (state.half != "Any") ", ${state.half.uppercase(Locale.ROOT)}" else ""
  val halfLabel = if (state.half != "Any") " (${state.half.lowercase(Locale.ROOT)})" else ""
  // Example: illum mode with 50 and half "Waxing" gives "Moon(50, WAXING)" and "Moon 50%
  // illuminated (waxing)". Any mode other than "phase" or "illum" is written as the range
  // "Moon(from..to)".
  return when (state.mode) {
    "phase" -> {
      val dsl = "${e}Moon(${state.phase})"
      // Underscores in the phase become spaces in the summary only; the rule keeps the phase as
      // given.
      val phaseLabel = state.phase.lowercase(Locale.ROOT).replace('_', ' ')
      Pattern(dsl, "On the $phaseLabel moon", ComposerType.MOON)
    }
    "illum" -> {
      val dsl = "${e}Moon(${state.illumination}${halfSuffix})"
      Pattern(dsl, "Moon ${state.illumination}% illuminated$halfLabel", ComposerType.MOON)
    }
    else -> {
      val dsl = "${e}Moon(${state.illuminationFrom}..${state.illuminationTo}${halfSuffix})"
      Pattern(dsl, "Moon ${state.illuminationFrom}–${state.illuminationTo}% illuminated$halfLabel", ComposerType.MOON)
    }
  }
}

// ---- WOY ----

fun buildWoyDsl(
  state: WoyComposerState,
  isException: Boolean,
): Pattern? {
  if (state.days.isEmpty()) return null
  val e = if (isException) "!" else ""
  // A single plain day is written bare, while several days or a lone shortcut go in parentheses
  // joined by dots. Example: Mon and Wed in week 10 give "(Mon.Wed)__OF__WEEK10" and "Mondays &
  // Wednesdays of ISO week 10". Days keep their list order here and are not sorted.
  val prefix = if (state.days.size == 1 && state.days[0] !in listOf("WD", "WE")) state.days[0] else "(${state.days.joinToString(".")})"
  val dsl = "${e}${prefix}__OF__WEEK${state.week}"
  val dayNames = state.days.map { dayFullPlural(it) }
  return Pattern(dsl, dayNames.joinToString(" & ") + " of ISO week ${state.week}", ComposerType.WOY)
}

// ---- Helpers ----

val MONTH_ABBRS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
/**
 * Parallel to MONTH_ABBRS; monthFullFromAbbr relies on both lists sharing the same index order.
 */
val MONTH_FULLS =
  listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

/**
 * Drops the last two characters and reads a number, so "3rd" gives 3 and "Last" gives -1. Anything
 * unreadable, such as "First", gives 1.
 */
fun ordinalToNumber(ordinal: String): Int = if (ordinal == "Last") -1 else ordinal.dropLast(2).toIntOrNull() ?: 1

/**
 * The shortcut and workday words come back lower case, as they appear mid-sentence in summaries.
 * Unknown codes are returned unchanged.
 */
fun dayFullSingular(day: String): String =
  when (day) {
    "Mon" -> "Monday"
    "Tue" -> "Tuesday"
    "Wed" -> "Wednesday"
    "Thu" -> "Thursday"
    "Fri" -> "Friday"
    "Sat" -> "Saturday"
    "Sun" -> "Sunday"
    "WD" -> "weekday"
    "WE" -> "weekend day"
    "WORKDAY" -> "workday"
    else -> day
  }

/**
 * Other keys are capitalized and get an "s", so "Tue" gives "Tuesdays" and "WORKDAY" gives
 * "Workdays".
 */
fun dayFullPlural(day: String): String =
  when (day) {
    "WD" -> "Weekdays"
    "WE" -> "Weekends"
    else -> "${dayFullSingular(day).replaceFirstChar { it.uppercase() }}s"
  }

/**
 * "!WORKDAY" is a type code here, separate from the exception "!" that buildAdjustedDsl adds.
 * Other types fall back to dayFullSingular.
 */
fun adjustedTypeLabel(type: String): String =
  when (type) {
    "WORKDAY" -> "workday"
    "!WORKDAY" -> "non-workday"
    "WD" -> "weekday"
    "WE" -> "weekend day"
    else -> dayFullSingular(type)
  }

fun adjustedDirLabel(dir: String): String =
  when (dir) {
    "<=" -> "on or before"
    ">=" -> "on or after"
    "<" -> "before"
    ">" -> "after"
    else -> "nearest to"
  }

/**
 * An unknown abbreviation is returned as given instead of failing.
 */
fun monthFullFromAbbr(abbr: String): String {
  val idx = MONTH_ABBRS.indexOf(abbr)
  return if (idx >= 0) MONTH_FULLS[idx] else abbr
}

fun ordinalText(n: Int): String {
  // The teens take "th", so 11, 12, 13 and 111 give "11th", "12th", "13th" and "111th". Meanwhile
  // 21, 22 and 103 give "21st", "22nd" and "103rd".
  val suffix =
    if (n % 10 == 1 && n % 100 != 11) {
      "st"
    } else if (n % 10 == 2 && n % 100 != 12) {
      "nd"
    } else if (n % 10 == 3 && n % 100 != 13) {
      "rd"
    } else {
      "th"
    }
  return "$n$suffix"
}

/**
 * monthNumber is 1-based and must be 1 to 12; any other value falls outside MONTH_ABBRS and
 * throws.
 */
fun monthAbbr3(monthNumber: Int): String = MONTH_ABBRS[monthNumber - 1]
