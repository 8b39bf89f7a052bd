/*
 * Compose building blocks for the detail view of a point-in-time calendar item. They show the
 * occurrence date above a tappable time card, a per-occurrence done toggle, and a pill that picks
 * how the next reminder or deadline is scheduled. None of them holds state: each reads colors and
 * the body font from composition locals, draws from its parameters and reports taps through
 * callbacks. The caller must supply new values for the change to show. PointInTimeCapsLabel and
 * PointInTimeCaption give every section the same small muted heading and faint caption below it.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.HomeClockMark
import com.ralrazo.ui.components.OtherClockStrip
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.new_event.OtherClock
import com.ralrazo.ui.rendering.completedReminderDecoration

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.resources.painterResource

// ── Shared point-in-time primitives ──────────────────────────────────────

/**
 * Header for a point-in-time item: the occurrence date, then a tappable
 * time card that calls [onEditTime].
 */
@Composable
public fun PointInTimeHero(
  occurrence: LocalDate,
  time: String,
  onEditTime: () -> Unit,
  /**
   * When non-null and [otherClock] is null, rendered as [OriginalTimeNote]
   * beneath the time card.
   */
  original: DateTimeAnchor? = null,
  /** When non-null, rendered as a smaller AM/PM suffix beside the time value. */
  periodSuffix: String? = null,
  /**
   * When non-null, the time card shows a home-clock mark and an
   * [OtherClockStrip] beneath the time.
   */
  otherClock: OtherClock? = null,
): Unit {
  // Colors are read once here and passed explicitly into PointInTimeCapsLabel, while the font is
  // read again inside that helper.
  val c = LocalCalendarColors.current
  val body = LocalBodyFontFamily.current
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The date block carries its own help topic, separate from the "form.time" topic on the card
    // below.
    Column(
      modifier = Modifier.helpTopic("page.occurrence"),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("THIS OCCURRENCE", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = body, letterSpacing = 0.5.sp)
      Text(
        text = occurrence.formatOccurrence(),
        modifier = Modifier.padding(top = 6.dp),
        color = c.text,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = body,
      )
    }

    // The clip comes before background and clickable so the card content and its press indication
    // stay inside the 10dp corners. Because clickable wraps the whole card, taps on the
    // other-clock strip also call onEditTime.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 20.dp)
        .helpTopic("form.time")
        .clip(RoundedCornerShape(10.dp))
        .background(c.surface, RoundedCornerShape(10.dp))
        .border(1.dp, c.border, RoundedCornerShape(10.dp))
        .clickable(onClick = onEditTime),
      horizontalAlignment = Alignment.Start,
    ) {
      // The Box lets the home-clock mark sit over the top-right corner without changing the width
      // or height of the label column.
      Box(modifier = Modifier.fillMaxWidth()) {
        Column(
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          PointInTimeCapsLabel("TIME", c)
          // Both branches produce an AnnotatedString so Text always gets the same type. The suffix
          // is appended with no separator, so any space must already be in time or periodSuffix.
          // At 22.5sp it is three quarters of the 30sp time.
          Text(
            text = if (periodSuffix == null) {
              buildAnnotatedString { append(time) }
            } else {
              buildAnnotatedString {
                append(time)
                withStyle(SpanStyle(fontSize = 22.5.sp)) { append(periodSuffix) }
              }
            },
            modifier = Modifier.padding(top = 4.dp),
            color = c.text,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
          )
        }
        // Home-clock mark at the top-right of the time card.
        if (otherClock != null) {
          HomeClockMark(
            Modifier
              .align(Alignment.TopEnd)
              .padding(top = 14.dp, end = 16.dp),
          )
        }
      }

      // The 1dp divider and the strip exist only with an other clock, so without one the card ends
      // right after the time text.
      if (otherClock != null) {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(c.divider),
        )
        // The 12-hour flag for the strip comes from the picker clock local, not from whether
        // periodSuffix was given, so the two can differ.
        val clock = LocalTimePickerClock.current
        OtherClockStrip(
          otherClock,
          clock.uses12Hour,
          // Mention the day when the other place is on a different calendar day.
          otherClock.dayDifference != 0,
        )
      }
    }

    // Shown only while no other clock is displayed.
    if (original != null && otherClock == null) {
      // When otherClock is present, original is ignored entirely, even if non-null.
      OriginalTimeNote(
        original = original,
        modifier = Modifier.padding(top = 10.dp),
      )
    }
  }
}

/**
 * The per-occurrence "Mark as done" control; tapping it calls [onToggle].
 */
@Composable
public fun OccurrenceDoneRow(
  isDone: Boolean,
  occurrenceLabel: String,
  consequence: String,
  doneConsequence: String,
  modifier: Modifier = Modifier,
  onToggle: () -> Unit,
): Unit {
  val c = LocalCalendarColors.current
  val body = LocalBodyFontFamily.current
  val tint = c.accent
  // The caller's modifier is chained after the default full width and 18dp top padding. What the
  // caller adds stacks on these rather than replacing them.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 18.dp)
      .then(modifier),
    horizontalAlignment = Alignment.Start,
  ) {
    // clickable sits before the inner padding, so the padded area of the row also responds to
    // taps. The border switches to the accent tint once the occurrence is done.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(c.surface, RoundedCornerShape(13.dp))
        .border(1.dp, if (isDone) tint else c.border, RoundedCornerShape(13.dp))
        .clickable(onClick = onToggle)
        .padding(horizontal = 14.dp, vertical = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A 34dp square checkbox: accent-filled with a check drawn in the background color when
      // done. When not done it is a transparent square with only a border.
      Box(
        modifier = Modifier
          .size(34.dp)
          .background(if (isDone) tint else Color.Transparent, RoundedCornerShape(10.dp))
          .border(2.dp, if (isDone) tint else c.border, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
      ) {
        if (isDone) {
          Icon(
            painterResource(Res.drawable.check),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.bg,
          )
        }
      }
      Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start,
      ) {
        PointInTimeCapsLabel("MARK AS DONE", c)
        // The label reads "Done · " plus occurrenceLabel only when done. Its decoration comes from
        // completedReminderDecoration applied to the same flag.
        Text(
          text = if (isDone) "Done · $occurrenceLabel" else "Not done yet",
          modifier = Modifier.padding(top = 2.dp),
          color = if (isDone) c.muted else c.text,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = body,
          textDecoration = completedReminderDecoration(isDone),
        )
      }
    }
    // The caption below the row swaps between the two consequence strings, so callers must pass
    // wording for both states.
    PointInTimeCaption(if (isDone) doneConsequence else consequence, c)
  }
}

/**
 * Chooses whether the next reminder or deadline follows the schedule or is
 * worked out from when the current one is marked done. The caption
 * describes the current choice.
 */
@Composable
public fun NextOccurrenceSection(
  kind: CalendarItemKind,
  anchor: RecurrenceAnchor,
  onAnchorChange: (RecurrenceAnchor) -> Unit,
): Unit {
  val c = LocalCalendarColors.current
  // Every kind other than Deadline is worded as a reminder. The noun appears only in the
  // after-completion caption.
  val noun = if (kind == CalendarItemKind.Deadline) "deadline" else "reminder"
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 18.dp)
      .helpTopic("form.next-anchor"),
    horizontalAlignment = Alignment.Start,
  ) {
    PointInTimeCapsLabel(if (kind == CalendarItemKind.Deadline) "NEXT DEADLINE" else "NEXT REMINDER", c)
    // Index 1 maps to AfterCompletion in both directions. The selectedIndex check falls back to
    // index 0, and the callback maps every index except 1 to OnSchedule. remember keyed on
    // onAnchorChange keeps one lambda instance across recompositions until the callback itself
    // changes.
    SegmentedPill(
      options = listOf("On Schedule", "After Completion"),
      selectedIndex = if (anchor == RecurrenceAnchor.AfterCompletion) 1 else 0,
      onSelectionChange = remember(onAnchorChange) {
        { index: Int ->
          onAnchorChange(
            if (index == 1) RecurrenceAnchor.AfterCompletion else RecurrenceAnchor.OnSchedule,
          )
        }
      },
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      size = SegmentedPillSize.Regular,
    )
    // The caption tests for OnSchedule. For example, choosing "After Completion" on a Deadline
    // shows "The next deadline is worked out from when you mark this one done."
    PointInTimeCaption(
      text = if (anchor == RecurrenceAnchor.OnSchedule) {
        "Repeats on its schedule regardless of when you complete it."
      } else {
        "The next $noun is worked out from when you mark this one done."
      },
      colors = c,
    )
  }
}

/**
 * Small heading style shared by the time card, done row and next-occurrence section: muted color,
 * 11sp bold, with 1sp letter spacing.
 */
@Composable
public fun PointInTimeCapsLabel(
  text: String,
  colors: CalendarColors,
): Unit {
  Text(
    text = text,
    color = colors.muted,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = LocalBodyFontFamily.current,
    letterSpacing = 1.sp,
  )
}

/**
 * Faint 11sp helper text with a 16sp line height. The fixed 7dp top padding spaces it from
 * whatever sits directly above it.
 */
@Composable
public fun PointInTimeCaption(
  text: String,
  colors: CalendarColors,
): Unit {
  Text(
    text = text,
    modifier = Modifier.padding(top = 7.dp),
    color = colors.faint,
    fontSize = 11.sp,
    fontFamily = LocalBodyFontFamily.current,
    lineHeight = 16.sp,
  )
}
