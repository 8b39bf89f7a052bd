package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.DAY_FULL
import com.ralrazo.MONTH_NAMES
import com.ralrazo.MONTH_SHORT
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.layout.isLargeTextScale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

// Header that draws the year line, the today chip, the date and day name
// and the previous and next day arrows.
@Composable
private fun DayViewHeader(
    visibleDate: LocalDate, today: LocalDate, colors: CalendarColors, inter: FontFamily,
    headerFont: FontFamily,
    onPrev: () -> Unit, onNext: () -> Unit, onTodayTap: () -> Unit,
    useFullNames: Boolean = false,
) {
    // The date is compared with the given today, not read from the clock, so callers decide what
    // counts as today.
    val isToday = visibleDate == today
    // isoDayNumber runs from 1 for Monday to 7 for Sunday, so DAY_FULL must list seven days
    // starting with Monday; Sunday gives index 6.
    val fullDay = DAY_FULL[visibleDate.dayOfWeek.isoDayNumber - 1]
    val dayName = if (useFullNames) fullDay else fullDay.uppercase()
    val monthNames = if (useFullNames) MONTH_NAMES else MONTH_SHORT
    val dateNum = visibleDate.dayOfMonth
    // monthNumber is 1 to 12, so both name lists need twelve entries from January; March gives
    // index 2.
    val monthShort = monthNames[visibleDate.monthNumber - 1]

    val largeText = isLargeTextScale()

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${visibleDate.year}",
                    color = colors.faint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    letterSpacing = 3.sp,
                )
                TodayChip(onTodayTap, isToday)
            }
            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both arrows share one help topic, so help for either arrow shows the same entry.
                ViewNavArrow(isPrev = true, colors = colors, desc = "Previous Day", modifier = Modifier.helpTopic("day.arrows"), onClick = onPrev)
                // At large text scale the day name goes under the date, and both lines are capped
                // to one line so they cannot wrap into the arrows.
                if (largeText) {
                    Column(
                        modifier = Modifier.helpTopic("day.header"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "$dateNum $monthShort",
                            color = if (isToday) colors.accent else colors.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = headerFont,
                            maxLines = 1,
                        )
                        Text(
                            text = dayName,
                            color = colors.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            letterSpacing = 0.6.sp,
                            maxLines = 1,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.helpTopic("day.header"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "$dateNum $monthShort",
                            color = if (isToday) colors.accent else colors.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = headerFont,
                        )
                        // The bottom padding lifts the smaller day name toward the baseline of the
                        // 30 sp date, since the row aligns the bottoms of both texts.
                        Text(
                            text = dayName,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = colors.muted,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            letterSpacing = 0.6.sp,
                        )
                    }
                }
                ViewNavArrow(isPrev = false, colors = colors, desc = "Next Day", modifier = Modifier.helpTopic("day.arrows"), onClick = onNext)
            }
        }
        // This is drawn after the Column inside the same Box, so it sits on top of the header
        // instead of taking a row of its own.
        CalendarHeadingHelpButton(0.dp)
    }
}
