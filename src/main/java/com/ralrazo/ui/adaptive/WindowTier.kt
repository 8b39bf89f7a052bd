package com.ralrazo.ui.adaptive

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Класс ширины окна для выбора раскладки.
 */
enum class WindowTier { Compact, Medium, Expanded }

// Width-class breakpoints, in dp.
internal val MediumMinWidth = 600.dp
/**
 * Between this and DayRailMinWidth the tier is already Expanded, but there is no DayRail yet. For
 * example, 900 dp is Expanded without a rail.
 */
internal val ExpandedMinWidth = 840.dp
/**
 * The width at or above which the Day timeline may host the persistent leading
 * DayRail column. Deliberately higher than [ExpandedMinWidth].
 */
internal val DayRailMinWidth = 1000.dp

// All CompositionLocals start at the most conservative value. ProvideWindowTier
// sets them from the actual available size at runtime.
internal val LocalWindowTier = staticCompositionLocalOf { WindowTier.Compact }
internal val LocalDayRailAffordable = staticCompositionLocalOf { false }
/**
 * With 0.dp, any width check outside ProvideWindowTier falls into the narrowest layout.
 */
internal val LocalWindowWidth = staticCompositionLocalOf { 0.dp }
/**
 * Tablet-landscape height floor — at or above this height a landscape window is
 * treated as a tablet rather than a rotated phone.
 */
internal val TabletMinHeight = 600.dp

/** Whether the window is a tablet in landscape: `width > height` and height ≥ [TabletMinHeight]. */
internal val LocalTabletLandscape = staticCompositionLocalOf { false }

/**
 * Whether the window is a tablet in landscape: strictly wider than tall (a square
 * window does not count) and at least [TabletMinHeight] tall. Both dimensions are dp.
 */
internal fun tabletLandscape(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxWidth > maxHeight && maxHeight >= TabletMinHeight

/** `width > height` — any landscape-oriented window. */
internal val LocalWindowLandscape = staticCompositionLocalOf { false }

/**
 * Whether the Month grid is shown transposed: a landscape window that is shorter
 * than [TabletMinHeight] and at least [MediumMinWidth] wide.
 */
internal fun transposedMonth(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxWidth > maxHeight && maxHeight < TabletMinHeight && maxWidth >= MediumMinWidth

/**
 * Whether the Day timeline may host the persistent leading DayRail column at a
 * given width — see [DayRailMinWidth].
 */
internal fun dayRailAffordable(maxWidth: Dp): Boolean =
    maxWidth >= DayRailMinWidth

/**
 * The [WindowTier] for a window of the given size.
 *
 * A landscape window shorter than [TabletMinHeight] is always [WindowTier.Compact];
 * otherwise the tier follows the width breakpoints [ExpandedMinWidth] and
 * [MediumMinWidth].
 */
internal fun windowTierFor(maxWidth: Dp, maxHeight: Dp): WindowTier {
    // Order matters: this short-landscape test must run before the width checks. A 900×400 dp
    // window would otherwise be Expanded; here it is Compact, and transposedMonth holds for it
    // too.
    if (maxWidth > maxHeight && maxHeight < TabletMinHeight) return WindowTier.Compact
    // Checked widest first because the first matching breakpoint wins.
    if (maxWidth >= ExpandedMinWidth) return WindowTier.Expanded
    if (maxWidth >= MediumMinWidth) return WindowTier.Medium
    return WindowTier.Compact
}

/**
 * Provides the [WindowTier], DayRail affordability, window width, landscape flags,
 * a shared [PickerAnchor] and the input mode as CompositionLocals so any output
 * screen can respond to window size and input modality.
 *
 * Uses [BoxWithConstraints] so the values follow the space actually available to
 * [content].
 */
@Composable
fun ProvideWindowTier(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The values below come from the constraints given to this box, not from the full display, so
    // a nested or split window reports its own size.
    BoxWithConstraints(modifier) {
        // One shared open-picker anchor for the content this wraps.
        val anchor = remember { PickerAnchor() }
        // These are static locals, so whenever the constraints change, the whole content subtree
        // recomposes with the new values.
        CompositionLocalProvider(
            LocalWindowTier provides windowTierFor(maxWidth, maxHeight),
            LocalDayRailAffordable provides dayRailAffordable(maxWidth),
            LocalWindowWidth provides maxWidth,
            LocalTabletLandscape provides tabletLandscape(maxWidth, maxHeight),
            LocalWindowLandscape provides (maxWidth > maxHeight),
            LocalPickerAnchor provides anchor,
        ) {
            ProvideInputMode {
                content()
            }
        }
    }
}
