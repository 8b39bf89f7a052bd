package com.ralrazo.ui.screens.calendar_view

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

import com.ralrazo.CalendarState
import com.ralrazo.models.units.Month

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How many months the [HorizontalPager] can reach on either side of the month it opened on. */
private const val MonthsEachWay = 2400

/** The spring a one-month programmatic scroll animates with: critically damped, stiffness 400. */
internal val MonthStepSpec: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 400f)

/** Returns this month [count] months later (or earlier for a negative [count]). */
fun Month.plusMonths(count: Int): Month {
    // A flat month index with mod and floorDiv keeps the month in 1..12 across year bounds:
    // January 2024 minus one gives index 24287, so month 12 of 2023.
    val index = year * 12 + (month - 1) + count
    return Month(index.mod(12) + 1, index.floorDiv(12))
}

/** Returns the signed number of months from this month to [other]: positive when [other] follows. */
fun Month.monthsUntil(other: Month): Int = (other.year - year) * 12 + (other.month - month)

/**
 * Remembers a horizontal pager whose pages are the months, wired to [state]: it opens on the current
 * month, follows the state's month and pushes the month the user settles on back into the state.
 *
 * @param state The calendar the pager follows.
 */
@Composable
fun rememberMonthPagerController(state: CalendarState): MonthPagerController {
  // This is remembered without a key, so page numbers stay tied to the first month shown even
  // after currentMonth changes.
  val paging = remember { MonthPaging(state.currentMonth) }
  val pager = rememberPagerState(
    initialPage = paging.pageOf(state.currentMonth),
    pageCount = { paging.pageCount },
  )
  val scope = rememberCoroutineScope()
  val controller = remember(pager) { MonthPagerController(paging, pager, state, scope) }
  LaunchedEffect(controller) {
    // settledPage starts on the initial page, so the first emission carries the current month and
    // settleOn skips it.
    snapshotFlow { pager.settledPage }.collect { controller.settleOn(paging.monthAt(it)) }
  }
  LaunchedEffect(controller) {
    snapshotFlow { state.currentMonth }.collect { controller.follow(it) }
  }
  return controller
}

/**
 * Shows the months side by side, one per page.
 *
 * @param controller The pager controller carrying the wired pager, paging math and state.
 * @param modifier The modifier applied to the pager.
 * @param userScrollEnabled Whether the user can swipe between months.
 * @param page Draws one month.
 */
@Composable
fun MonthPager(
  controller: MonthPagerController,
  modifier: Modifier = Modifier,
  userScrollEnabled: Boolean = true,
  page: @Composable (Month) -> Unit,
) {
  val pager = controller.pager
  // Pages ahead and behind the visible one are also composed.
  HorizontalPager(
    state = pager,
    modifier = modifier,
    beyondViewportPageCount = 1,
    userScrollEnabled = userScrollEnabled,
    key = { it },
  ) { pageIndex -> page(controller.paging.monthAt(pageIndex)) }
}
