/*
 * Draws the day cells of the invite month grid and the small legend rows beside it. DayCell gets
 * everything from its caller: the answer mode, whether the date is an event date or tapped, and
 * the user's own events for that day with a clash test. From these it works out one fill, one text
 * colour and whether the cell can be tapped. Taps only report the date through onTap, so the
 * caller owns the selection and must pass it back as isTapped.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventInstance
import com.ralrazo.sharing.eventlink.PublishedEvent
import kotlinx.datetime.LocalDate

/**
 * One day of the month grid.
 */
@Composable
private fun DayCell(
  date: LocalDate,
  isEventDate: Boolean,
  isTapped: Boolean,
  mode: InviteDates.Mode,
  eventColour: Color,
  isToday: Boolean,
  tall: Boolean,
  mine: List<EventInstance>,
  clashes: (EventInstance) -> Boolean,
  onTap: (LocalDate) -> Unit,
) {
  val cellShape = remember { RoundedCornerShape(Dimens.paddingExtraSmall) }
  // The outer box takes this height, and the inner cell below uses paddingMedium in place of
  // paddingSmall when tall.
  val squareSide = if (tall) Dimens.iconLg + Dimens.paddingSmall else Dimens.iconLg

  // The user's own events are only drawn while answering Unavailable.
  val underEventDate = mode == InviteDates.Mode.Unavailable
  val busy = mine.isNotEmpty()
  // any on an empty list is false, so a clash can only be true when busy is also true.
  val clash = mine.any(clashes)

  val recede = 0.45f
  // The first matching branch wins, so order matters. An event date in Maybe mode gets the faded
  // event colour before the surfaceVariant branch is reached. The tapped colours apply only to
  // dates that are not event dates.
  val fill = when {
    // Busy days take the event colour while answering Unavailable.
    underEventDate && busy -> {
      eventColour.copy(alpha = recede)
    }
    mode == InviteDates.Mode.Maybe && isEventDate -> {
      eventColour.copy(alpha = recede)
    }
    isEventDate -> {
      MaterialTheme.colorScheme.surfaceVariant
    }
    isTapped -> {
      when (mode) {
        InviteDates.Mode.Maybe -> {
          MaterialTheme.colorScheme.tertiary
        }
        InviteDates.Mode.Unavailable -> {
          MaterialTheme.colorScheme.error
        }
        InviteDates.Mode.Available -> {
          Color(0xFFA5D6A7).copy(alpha = recede)
        }
      }
    }
    else -> {
      Color.Transparent
    }
  }
  // Picks black on light fills and white on dark ones. For example, the transparent fill gives
  // white. It is only used through the isTapped branch below.
  val textResolver = if (fill.luminance() > 0.5f) Color.Black else Color.White
  val textColour = when {
    // In Maybe mode a tapped event date sits on the faded event colour, so its text is forced to
    // black.
    mode == InviteDates.Mode.Maybe && isEventDate && isTapped -> Color.Black
    isEventDate -> MaterialTheme.colorScheme.onSurfaceVariant
    isTapped -> textResolver
    else -> Color.Black
  }
  // The number is dimmed only for free days while answering Unavailable.
  val inert = (underEventDate && isEventDate) || (mode == InviteDates.Mode.Maybe && isEventDate)
  // Full contrast goes to inert cells, to every cell outside Unavailable mode, and to busy days.
  // That leaves only free, non-event days in Unavailable mode dimmed.
  val readable = inert || !underEventDate || busy

  Box(contentAlignment = Alignment.BottomCenter, modifier = Modifier.height(squareSide)) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(if (tall) Dimens.iconLg + Dimens.paddingMedium else Dimens.iconLg)
        .clip(cellShape)
        .background(fill)
        .then(
          when {
            // Event dates are bordered and cannot be tapped.
            isEventDate -> Modifier.border(Dimens.dividerThickness, MaterialTheme.colorScheme.outline, cellShape)
            // A busy day while answering Unavailable gets neither a border nor a click handler, so
            // it cannot be tapped.
            underEventDate && busy -> Modifier
            else -> Modifier.clickable(onClick = { onTap(date) })
          },
        ),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = date.day.toString(),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = if (tall) FontWeight.SemiBold else FontWeight.Medium,
        color = if (readable) textColour else textColour.copy(alpha = lowEmphasisAlpha),
      )
    }
    // The today ring is left off inert event dates, so their outline border stays the only frame.
    if (isToday && !inert) {
      // Today is marked with a ring in the primary colour.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(if (tall) Dimens.iconLg + Dimens.paddingMedium else Dimens.iconLg)
          .border(
            Dimens.paddingTiny,
            MaterialTheme.colorScheme.primary,
            RoundedCornerShape(Dimens.paddingExtraSmall),
          ),
      )
    }
    // Shown only for busy days while answering Unavailable, the same case that makes the cell
    // untappable above.
    if (underEventDate && busy) {
      // Busy dot, red when the user's work clashes with the event.
      Box(
        modifier = Modifier
          .padding(bottom = Dimens.paddingExtraSmall)
          .size(Dimens.paddingSmall)
          .clip(CircleShape)
          .background(if (clash) Color(0xFFE53935) else eventColour),
      )
    }
  }
}

/**
 * One legend entry for the grid. The caller's modifier must give the box both its size and its
 * look, because the box has no content of its own.
 */
@Composable
private fun Swatch(look: Modifier, label: String) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.paddingExtraSmall)) {
    Box(modifier = look)
    Text(text = label, style = MaterialTheme.typography.labelSmall)
  }
}
