package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.DAY_FULL
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Sticky header of the day view: the weekday abbreviation and day number sit in the gutter,
 * with the day's all-day events laid out as clickable chips beside them.
 */
@Composable
private fun DayStickyHeader(
    date: LocalDate,
    allDay: List<EventInstance>,
    theme: ThemeColourTransformer.Theme,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(DAY_HEAD_HEIGHT)
            .helpTopic("day.all-day")
            .background(colors.bg).drawTopBorder(colors.border, 2.dp)
            .drawBehind { drawHeaderBackground(colors, this) },
        verticalAlignment = Alignment.Top
    ) {
        // The gutter has a fixed DAY_GUTTER width and its text is aligned to the end. The 8dp end
        // padding separates the day label from the all-day area.
        Column(
            modifier = Modifier
                .width(DAY_GUTTER)
                .fillMaxHeight()
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.End
        ) {
            // isoDayNumber runs 1 for Monday to 7 for Sunday, so subtracting 1 indexes DAY_FULL
            // from 0. For example, a Wednesday gives 3, which becomes index 2 and then "WED".
            // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
            val dayName =
                DAY_FULL[date.dayOfWeek.isoDayNumber - 1].take(3).uppercase(Locale.ROOT)
            val dayNumber = date.dayOfMonth.toString()

            Text(
                text = dayName, color = colors.muted,
                fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                letterSpacing = 1.2.sp, maxLines = 1, style = glyphCentred(9.sp)
            )
            Text(
                text = dayNumber, color = colors.text,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                maxLines = 1, style = glyphCentred(15.sp)
            )
        }


        // This row takes all the width left after the fixed gutter.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .drawBehind { drawAllDayBackground(colors, this) }
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The placeholder label appears only when the day has no all-day events. Otherwise the
            // chips take its place.
            if (allDay.isEmpty()) Text(
                text = "ALL DAY",
                modifier = Modifier.padding(start = 2.dp),
                color = colors.faint,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 1.2.sp
            )
            allDay.forEach { instance ->
                val base = resolveEventColor(instance.event, theme)

                // Chip text is black on light event colours and white on dark ones, so the title
                // stays readable against the event's colour.
                val onBase = if (base.toColour().isLight()) Color.Black else Color.White

                // Every chip has weight 1, so all-day events share the row width equally. With
                // more events each chip gets narrower, and its one-line title is ellipsized.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(5.dp))
                        .background(base) // Flat background, no brush
                        .clickable { onEventClick(instance) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = composedEventName(instance.title, instance.qualifier, onBase),
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = onBase,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                }
            }
        }
    }
}
