package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.ralrazo.CalendarState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

import kotlin.math.abs

/**
 * Drives the week strip: it keeps the measured row and viewport heights and writes the
 * shown week back to [CalendarState]. Steps accumulate in [aim], so repeated presses
 * continue from the week the running glide is heading to.
 *
 * [fling] and [glide] turn the [WeekStepSpec] animation into [ScrollScope.scrollBy]
 * increments inside an already running scroll.
 */
@Stable
class WeekStripController(
    val paging: WeekPaging,
    val list: LazyListState,
    private val state: CalendarState,
    private val scope: CoroutineScope,
    private val decay: DecayAnimationSpec<Float>
) {
    /** Height of one week row; 1 until the first real measurement. */
    var weekHeight by mutableIntStateOf(1)
        private set

    var visibleHeight by mutableIntStateOf(1)
        private set

    /** Where the last animation takes us; a new press continues from here. */
    private var aim: Int? = null

    /** Speed of the running glide, so a new glide starts from it. */
    private var velocity: Float = 0f

    /** The last Monday the strip wrote to the state, to tell its own changes from outside ones. */
    private var written: LocalDate? = null

    /** The scroll position in pixels from the top of the first week. */
    val position: Int
        get() = list.firstVisibleItemIndex * weekHeight + list.firstVisibleItemScrollOffset

    /** The week under the midpoint of the viewport. */
    val shownIndex: Int
        get() = (position + visibleHeight / 2).floorDiv(weekHeight)

    /** The Monday of [shownIndex]. */
    val shownMonday by derivedStateOf { paging.mondayAt(shownIndex) }

    /**
     * How many days of the shown week lie below the bottom of the viewport, with each day
     * taking a seventh of [weekHeight]. Zero when the position is outside the range in which
     * the shown week's top is at or above the viewport top.
     */
    val daysBelowFold by derivedStateOf {
        val monday = shownIndex * weekHeight
        val unseen = (weekHeight - visibleHeight).coerceAtLeast(0)
        // Example: weekHeight 700, visibleHeight 400, position 0 gives shownIndex 0 and a range of
        // 0..300, and with 100 px per day, days 5, 6 and 7 end below 400.5, so the count is 3.
        if (position in monday..monday + unseen) {
            val day = weekHeight / 7.0f
            (1..7).count { monday + day * it - 1 > position + visibleHeight + 0.5f }
        } else {
            0
        }
    }

    /** The pixel offset of `monday` from the current position: negative while it is above the viewport. */
    fun offsetOf(monday: LocalDate): Int = paging.indexOf(monday) * weekHeight - position

    /**
     * Stores new row and viewport heights. When the row height changes after it was already
     * measured, the list is scrolled back to the week that was shown before the change.
     */
    fun measure(weekHeight: Int, visibleHeight: Int) {
        if (weekHeight == this.weekHeight && visibleHeight == this.visibleHeight) return
        // Taken before the heights change, because shownIndex depends on both of them.
        val week = shownIndex
        // A height of 1 still means never measured, so the first measurement scrolls nothing.
        val resized = this.weekHeight != 1 && weekHeight.coerceAtLeast(1) != this.weekHeight
        // At least 1, so the floorDiv in shownIndex never divides by zero.
        this.weekHeight = weekHeight.coerceAtLeast(1)
        this.visibleHeight = visibleHeight.coerceAtLeast(1)
        if (resized) scope.launch { list.scrollToItem(week) }
    }

    /** Steps to the next or to the previous week. */
    fun next() = step(+1)
    fun previous() = step(-1)

    private fun step(by: Int) {
        val from = aim ?: shownIndex
        val target = (from + by).coerceIn(0, paging.weekCount - 1)
        // Targets more than two weeks away from the state's week are written before the glide starts.
        if (abs(target - paging.indexOf(state.mondayOfCurrentWeek())) > 2) write(paging.mondayAt(target))
        scrollTo(target)
    }

    /**
     * Glides to [target] inside a `scroll` block, starting from the current position and
     * the current [velocity].
     */
    private fun scrollTo(target: Int) {
        // Set before launching, so a second press in the same frame already continues from this
        // target.
        aim = target
        scope.launch {
            try {
                // A new scroll call cancels the running one, so the glide restarts from the
                // current pixel position and keeps the old speed.
                list.scroll { glide(position.toFloat(), (target * weekHeight).toFloat(), velocity) }
            } finally {
                // Reset only if no newer target has replaced this one.
                if (aim == target) { aim = null; velocity = 0f }
            }
        }
    }

    /**
     * Animates from [from] to [to] with [WeekStepSpec], scrolling by the change between frames
     * and recording the animation's speed in [velocity].
     */
    private suspend fun ScrollScope.glide(from: Float, to: Float, startVelocity: Float) {
        var travelled = from
        animate(from, to, startVelocity, WeekStepSpec) { value, velocity ->
            this@WeekStripController.velocity = velocity
            // Scrolls by the change since the last frame: from 0 to 120 with frames at 30 and 75
            // scrolls by 30, then by 45.
            scrollBy(value - travelled)
            travelled = value
        }
    }

    /**
     * Projects the fling with [decay], lets [WeekSnap] pick the resting place and glides there.
     */
    val fling: FlingBehavior = object : FlingBehavior {
        override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
            val from = position.toFloat()
            val target = WeekSnap.restingPlace(
                from,
                decay.calculateTargetValue(from, initialVelocity),
                initialVelocity,
                weekHeight.toFloat(),
                visibleHeight.toFloat()
            )
            glide(from, target, initialVelocity)
            // The glide uses up the whole fling speed, so no velocity is left over.
            return 0f
        }
    }

    /** Writes the shown week to the state. */
    internal fun settle() {
        write(shownMonday)
    }

    private fun write(monday: LocalDate) {
        if (monday == state.mondayOfCurrentWeek()) return
        written = monday
        state.showDate(monday)
    }

    /**
     * Follows a week change made outside the strip: glides to an adjacent week, jumps to any other.
     */
    internal fun follow(monday: LocalDate) {
        // Skips weeks the strip wrote itself and the week already on screen.
        if (monday == written || monday == shownMonday) return
        // Cleared so that a later outside change back to that week is followed.
        written = null
        val target = paging.indexOf(monday)
        if (abs(target - shownIndex) == 1) {
            scrollTo(target)
            return
        }
        // A jump drops any pending target and speed, so later presses start from the week jumped
        // to.
        aim = null; velocity = 0f
        scope.launch { list.scrollToItem(target) }
    }
}
