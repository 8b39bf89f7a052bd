/*
 * Supplies three fixed composable lambdas that each call WeekHeading with PreviewDate as today,
 * empty onPrev, onNext and onTodayTap handlers, and colors and fonts read from the calendar and
 * font composition locals. Because they read .current, each lambda must run inside a composition,
 * which takes those values from whatever provider encloses it.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus

internal object ComposableSingletonsWeekHeadingKt {
    // Preview content: the current week heading, with the default flags.
    internal val currentWeekPreview: @Composable () -> Unit = @Composable {
        WeekHeading(
            monday = PreviewDate,
            today = PreviewDate,
            colors = localCalendarColors.current,
            inter = localBodyFontFamily.current,
            headerFont = localHeaderFontFamily.current,
            onPrev = {}, onNext = {}, onTodayTap = {}
        )
    }

    /**
     * Preview content: the same as the current-week preview but with inlineYear = true; the other
     * two previews leave that parameter at its default.
     */
    internal val inlineYearPreview: @Composable () -> Unit = @Composable {
        WeekHeading(
            monday = PreviewDate,
            today = PreviewDate,
            colors = localCalendarColors.current,
            inter = localBodyFontFamily.current,
            headerFont = localHeaderFontFamily.current,
            onPrev = {}, onNext = {}, onTodayTap = {},
            inlineYear = true
        )
    }

    // Preview content: a week two weeks after the preview date.
    internal val laterWeekPreview: @Composable () -> Unit = @Composable {
        WeekHeading(
            monday = PreviewDate.plus(DatePeriod(days = 14)),
            today = PreviewDate,
            colors = localCalendarColors.current,
            inter = localBodyFontFamily.current,
            headerFont = localHeaderFontFamily.current,
            onPrev = {}, onNext = {}, onTodayTap = {}
        )
    }
}
