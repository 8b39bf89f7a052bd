package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarState
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.LocalDate

/** Number of weeks in each direction from the starting week. */
private const val WeeksEachWay = 5218

/** Fling velocity threshold. */
private const val FlickVelocity = 1200f

/** Spring used to step between weeks. */
internal val WeekStepSpec: SpringSpec<Float> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

/**
 * Creates a [WeekStripController], pinned to the calendar's current state.
 */
@Composable
fun rememberWeekStripController(state: CalendarState): WeekStripController {
    // Keyed on nothing, so paging is built once from the first week seen; later week changes reach
    // the strip only through follow.
    val paging = remember { WeekPaging(state.mondayOfCurrentWeek()) }
    // The initial index only applies when this list state is first created.
    val list =
            rememberLazyListState(
                    initialFirstVisibleItemIndex = paging.indexOf(state.mondayOfCurrentWeek())
            )
    val scope = rememberCoroutineScope()
    val decay = rememberSplineBasedDecay<Float>()
    val controller =
            remember(list) { WeekStripController(paging, list, state, scope, decay) }

    // Settle once scrolling stops.
    LaunchedEffect(controller) {
        // snapshotFlow emits the current value first, so settle also runs once at launch while the
        // list is idle, then again each time a scroll ends.
        snapshotFlow { list.isScrollInProgress }
                .filter { moving -> !moving }
                .collect { controller.settle() }
    }
    // Follow the calendar's current week whenever it changes.
    LaunchedEffect(controller) {
        // The first emission is the week the list was already opened on, so follow runs once at
        // start with no change.
        snapshotFlow { state.mondayOfCurrentWeek() }
                .collect { monday -> controller.follow(monday) }
    }

    return controller
}

/**
 * A vertically scrolling strip of week rows.
 *
 * @param controller The strip's [WeekStripController].
 * @param weekHeight Height of a single week row; rows are laid out at
 * it exactly.
 * @param modifier Applied to the strip (e.g. padding / height).
 * @param week Lays out a single week.
 */
@Composable
fun WeekStrip(
        controller: WeekStripController,
        weekHeight: Dp,
        modifier: Modifier = Modifier,
        week: @Composable (monday: LocalDate) -> Unit
) {
    // Rounded once, so every row gets the same whole-pixel height.
    val weekHeightPx = LocalDensity.current.run { weekHeight.roundToPx() }

    LazyColumn(
            modifier = modifier,
            state = controller.list,
            flingBehavior = controller.fling
    ) {
        // The index key stays valid because paging is never rebuilt.
        items(controller.paging.weekCount, key = { it }) { index ->
            // Pin each row to exactly weekHeightPx.
            Box(
                    Modifier.layout { measurable, constraints ->
                                val fixed =
                                        constraints.copy(
                                                minHeight = weekHeightPx,
                                                maxHeight = weekHeightPx
                                        )
                                // Equal min and max heights force the child to exactly
                                // weekHeightPx; width constraints pass through unchanged.
                                val placeable = measurable.measure(fixed)
                                layout(placeable.width, weekHeightPx) {
                                    placeable.place(0, 0)
                                }
                            }
            ) { week(controller.paging.mondayAt(index)) }
        }
    }
}
