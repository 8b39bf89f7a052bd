/*
 * Renders a collapsible editor for how an event shows in each calendar view. VisibilitySection
 * draws a tappable heading with a summary badge and a rotating chevron, and while open it shows
 * VisibilityRows, which has one segmented pill per CalendarView. Pill positions map to Visibility
 * values through indexOf and valueOf, whose order must match BaseOptions and OverrideOptions. Each
 * selection sends a new ViewVisibility built with `with` through onChange, so the caller owns both
 * the value and the open flag and must pass them back in. visibilityBadge summarizes the same
 * value for the heading.
 */
package com.ralrazo.ui.visibility

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_down
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.models.CalendarView
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.Visibility
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import org.jetbrains.compose.resources.painterResource

/**
 * Order matters: indexOf and valueOf treat index 0 as visible and 1 as hidden in Base mode.
 */
private val BaseOptions = listOf("Visible", "Hidden")
/**
 * Order matters: index 0 is inherit, 1 is visible and 2 is hidden, matching indexOf and valueOf in
 * Override mode.
 */
private val OverrideOptions = listOf("Inherit", "Visible", "Hidden")

/**
 * Collapsible Visibility section.
 * [VisibilityMode.Base] = visible/hidden;
 * [VisibilityMode.Override] = inherit/visible/hidden.
 * [disabledViews] dims and disables views that can't show the row at all.
 */
@Composable
fun VisibilitySection(
    visibility: ViewVisibility,
    open: Boolean,
    onToggleOpen: () -> Unit,
    onChange: (ViewVisibility) -> Unit,
    mode: VisibilityMode = VisibilityMode.Base,
    disabledViews: Set<CalendarView> = emptySet(),
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // badgeAmber true gives accent color in normal style; false gives muted italic text for the
    // neutral summaries.
    val (badge, badgeAmber) = visibilityBadge(visibility, mode)
    // Turns the chevron 180 degrees while open and animates between the two angles.
    val chevron by animateFloatAsState(
        targetValue = if (open) 180f else 0f,
        label = "visChevron",
    )

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggleOpen)
                .a11yLabel(label = SpokenLabels.expansion(open), role = Role.Button),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "VISIBILITY", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp, fontFamily = font, color = colors.muted,
            )
            // The weighted spacer pushes the badge and chevron to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                badge, fontSize = 11.sp, fontFamily = font,
                fontStyle = if (badgeAmber) FontStyle.Normal else FontStyle.Italic,
                color = if (badgeAmber) colors.accent else colors.muted,
            )
            Icon(
                painter = painterResource(Res.drawable.chevron_down),
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.padding(start = 8.dp).size(16.dp)
                    .graphicsLayer { rotationZ = chevron },
            )
        }

        // The rows animate in and out with open; this composable holds no open state of its own,
        // and onToggleOpen asks the caller to flip it.
        AnimatedVisibility(visible = open) {
            VisibilityRows(
                visibility = visibility,
                onChange = onChange,
                mode = mode,
                disabledViews = disabledViews,
            )
        }
    }
}

/**
 * The four view rows without the collapsible heading.
 */
@Composable
fun VisibilityRows(
    visibility: ViewVisibility,
    onChange: (ViewVisibility) -> Unit,
    mode: VisibilityMode = VisibilityMode.Base,
    disabledViews: Set<CalendarView> = emptySet(),
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Builds one row per CalendarView entry, in enum order.
        CalendarView.entries.forEach { cv ->
            val disabled = cv in disabledViews
            // Disabled rows are only dimmed to 40% here; the guard in onSelectionChange is what
            // drops their changes.
            val rowModifier = Modifier.fillMaxWidth().alpha(if (disabled) 0.4f else 1f)
            Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(modifier = Modifier.width(64.dp), contentAlignment = Alignment.TopStart) {
                    Text(
                        viewLabel(cv).uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp, fontFamily = font, color = colors.muted,
                    )
                }
                SegmentedPill(
                    options = if (mode == VisibilityMode.Base) BaseOptions else OverrideOptions,
                    selectedIndex = indexOf(visibility.get(cv), mode),
                    onSelectionChange = { i ->
                        if (!disabled) onChange(visibility.with(cv, valueOf(i, mode)))
                    },
                    modifier = Modifier.weight(1f),
                    size = SegmentedPillSize.Compact,
                )
            }
        }
        Text(
            "Hidden events still fire alarms. Select this event's tag in Filters to see them.",
            fontSize = 12.sp,
            fontFamily = font,
            color = colors.muted,
        )
    }
}

/**
 * Gives the pill index for a value under the current mode's options list.
 */
private fun indexOf(v: Visibility, mode: VisibilityMode): Int = when (mode) {
    VisibilityMode.Base -> if (v == Visibility.HIDDEN) 1 else 0
    VisibilityMode.Override -> when (v) {
        Visibility.INHERIT -> 0
        Visibility.VISIBLE -> 1
        Visibility.HIDDEN -> 2
    }
}

/**
 * Inverse of indexOf; an index outside the list falls back to VISIBLE in Base mode and INHERIT in
 * Override mode.
 */
private fun valueOf(i: Int, mode: VisibilityMode): Visibility = when (mode) {
    VisibilityMode.Base -> if (i == 1) Visibility.HIDDEN else Visibility.VISIBLE
    VisibilityMode.Override -> when (i) {
        1 -> Visibility.VISIBLE
        2 -> Visibility.HIDDEN
        else -> Visibility.INHERIT
    }
}

/**
 * Used both for the row headings, uppercased, and for the badge text.
 */
internal fun viewLabel(view: CalendarView): String = when (view) {
    CalendarView.MONTH -> "Month"
    CalendarView.WEEK -> "Week"
    CalendarView.DAY -> "Day"
    CalendarView.EVENTS -> "Events"
}

/** (text, accent) summary shown in the section heading. */
internal fun visibilityBadge(vis: ViewVisibility, mode: VisibilityMode): Pair<String, Boolean> {
    // Views whose value is HIDDEN, in the order all() returns them; only the Base branch reads
    // this list.
    val hidden = vis.all().filter { it.second == Visibility.HIDDEN }.map { it.first }
    return if (mode == VisibilityMode.Override) {
        // Every entry that is not INHERIT counts; for example Month HIDDEN and Day VISIBLE give
        // "Month hidden, Day shown", and three or more collapse to a count such as "3 views set".
        val overridden = vis.all().filter { it.second != Visibility.INHERIT }
        if (overridden.isEmpty()) "Inherited" to false
        else {
            val names = overridden.map { (view, v) ->
                "${viewLabel(view)} ${if (v == Visibility.HIDDEN) "hidden" else "shown"}"
            }
            if (names.size >= 3) "${names.size} views set" to true
            else names.joinToString(", ") to true
        }
    } else {
        when {
            // Example: with only Week hidden the badge is "Hidden in Week" with accent, and with
            // all four hidden it is "Hidden in 4 views"; INHERIT entries count as not hidden in
            // this mode.
            hidden.isEmpty() -> "All views" to false
            hidden.size >= 3 -> "Hidden in ${hidden.size} views" to true
            else -> "Hidden in ${hidden.joinToString(", ") { viewLabel(it) }}" to true
        }
    }
}
