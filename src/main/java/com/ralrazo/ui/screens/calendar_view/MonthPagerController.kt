package com.ralrazo.ui.screens.calendar_view

import androidx.compose.animation.core.animate
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Stable
import com.ralrazo.CalendarState
import com.ralrazo.models.units.Month
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Drives the month pager: navigation steps to the adjacent month (clamped to the
 * navigable range) and animates to the matching page; the month the pager settles on
 * is written into the shared [CalendarState], and outside changes to the current month
 * are followed by the pager.
 */
@Stable
class MonthPagerController(
    val paging: MonthPaging,
    val pager: PagerState,
    private val state: CalendarState,
    private val scope: CoroutineScope,
) {
    /**
     * Page an in-flight navigation is headed for; null when the pager is at rest. Lets
     * rapid steps accumulate against the latest request rather than the page the pager
     * is currently crossing.
     */
    private var aim: Int? = null

    /**
     * Velocity of the navigation animation, updated every frame and carried into the
     * next chained step; reset once the animation for the latest [aim] ends.
     */
    private var velocity = 0f

    /** The month the pager is currently showing, derived from its current page. */
    val shownMonth: Month get() = paging.monthAt(pager.currentPage)

    /** Animate to the next month, clamped to the end of the range. */
    fun next() {
        step(+1)
    }

    /** Animate to the previous month, clamped to the start of the range. */
    fun previous() {
        step(-1)
    }

    private fun step(by: Int) {
        // Chained steps build on the pending aim, so two quick next() calls from page 3 head for
        // 5, not 4 again; the result stays within 0..pageCount-1.
        val target = ((aim ?: pager.currentPage) + by).coerceIn(0, paging.pageCount - 1)
        // Targets more than one page away from the current month are written up front.
        if (abs(target - paging.pageOf(state.currentMonth)) > 1) {
            // Recording this month as written lets follow() ignore the resulting state change
            // instead of redirecting the pager mid-animation.
            write(paging.monthAt(target))
        }
        scrollTo(target)
    }

    /**
     * Animate to [target], starting from the current [velocity]. The animated value is a
     * page position; each frame scrolls the pager by the change in position times the
     * page size (page plus spacing) sampled at the start.
     */
    private fun scrollTo(target: Int) {
        aim = target
        scope.launch {
            try {
                // A new pager scroll cancels the running one, whose finally block then finds aim
                // already replaced.
                pager.scroll {
                    // Page size is read once, so a layout change during the animation does not
                    // rescale the remaining distance.
                    val pageSize = pager.layoutInfo.let { it.pageSize + it.pageSpacing }.toFloat()
                    var cursor = pager.currentPage + pager.currentPageOffsetFraction
                    animate(cursor, target.toFloat(), velocity, MonthStepSpec) { position, value ->
                        velocity = value
                        // animate reports absolute positions; only the change since the previous
                        // frame, converted to pixels, is scrolled.
                        scrollBy((position - cursor) * pageSize)
                        cursor = position
                    }
                }
            } finally {
                // A superseded animation leaves the state to the one that replaced it.
                if (aim == target) {
                    aim = null
                    velocity = 0f
                }
            }
        }
    }

    /** The pager settled on [month]: write it into the shared state. */
    internal fun settleOn(month: Month) {
        write(month)
    }

    private var written: Month? = null

    /** Write [month] into the shared state unless it is already the current month. */
    private fun write(month: Month) {
        if (month == state.currentMonth) return
        written = month
        state.jumpTo(month)
    }

    /**
     * Follow a current month that changed outside this controller: ignored when it is
     * the month last written here or the one already shown.
     */
    internal fun follow(month: Month) {
        if (month != written && month != shownMonth) {
            // Cleared so that a later outside change back to the previously written month is still
            // followed.
            written = null
            val target = paging.pageOf(month)
            // An adjacent month is animated to; anything further away is jumped to directly.
            if (abs(target - pager.currentPage) == 1) {
                scrollTo(target)
            } else {
                // A direct jump drops any pending aim and carried velocity, so the next step
                // starts from the landed page.
                aim = null
                velocity = 0f
                scope.launch { pager.scrollToPage(target) }
            }
        }
    }
}
