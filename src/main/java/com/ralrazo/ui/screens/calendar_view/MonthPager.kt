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
private val MonthStepSpec: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 400f)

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
 * Holds the paging math between calendar months and pager pages. The page range is centered on
 * [initialMonth], with [MonthsEachWay] months on either side of it.
 *
 * @param initialMonth The month at the center page.
 */
class MonthPaging(private val initialMonth: Month) {
  /** The number of pages: [MonthsEachWay] each way of the center page. */
  val pageCount: Int = MonthsEachWay * 2 + 1

  /** The page index that holds [initialMonth]: the center of [pageCount]. */
  private val initialPage: Int = pageCount / 2

  /** The pager page that shows [month]; a target outside the range is clamped to its end. */
  fun pageOf(month: Month): Int {
    // With 2400 each way the center is page 2400 of 4801, so the month two after initialMonth
    // lands on page 2402.
    val target = initialPage + initialMonth.monthsUntil(month)
    return target.coerceIn(0, pageCount - 1)
  }

  /** The month a (clamped) [page] shows. */
  fun monthAt(page: Int): Month {
    // This clamps the same way pageOf does, so monthAt(pageOf(m)) returns m for any month within
    // range.
    val clamped = page.coerceIn(0, pageCount - 1)
    return initialMonth.plusMonths(clamped - initialPage)
  }
}

/**
 * Keeps the month pager and [CalendarState.currentMonth] in step: a month the user settles on is
 * pushed into the state, and a month the state moves to is scrolled to by the pager.
 *
 * Obtain it with [rememberMonthPagerController] and hand it to [MonthPager].
 *
 * @param paging The month/page math shared with the pager's body.
 * @param pager The pager this controller drives.
 * @param state The calendar whose [CalendarState.currentMonth] this mirrors.
 * @param scope The scope a state-driven scroll runs on.
 */
class MonthPagerController(
  val paging: MonthPaging,
  val pager: PagerState,
  private val state: CalendarState,
  private val scope: CoroutineScope,
) {
  /**
   * Pushes a settled [resting] month into the state, unless the state already holds it.
   */
  internal fun settleOn(resting: Month) {
    // Only a changed month is written, so a page that follow scrolled to is not written back into
    // the state.
    if (resting != state.currentMonth) state.currentMonth = resting
  }

  /**
   * Matches the pager to a new [state] month. Nothing happens when the settled page already shows
   * it; a leap of more than one page snaps across instantly, a one-page step animates with
   * [MonthStepSpec].
   */
  internal fun follow(month: Month) {
    // A month the user just settled on comes back through the state, and this check stops it from
    // scrolling again.
    if (pager.settledPage == paging.pageOf(month)) return
    scope.launch {
      val page = paging.pageOf(month)
      // A jump of more than one page snaps instead of animating through every month in between.
      if (abs(pager.settledPage - page) > 1) {
        pager.scrollToPage(page)
      } else {
        pager.animateScrollToPage(page, animationSpec = MonthStepSpec)
      }
    }
  }
}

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
