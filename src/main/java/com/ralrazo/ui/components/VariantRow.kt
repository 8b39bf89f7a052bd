/*
 * Draws one variant as a rounded card with a coloured left bar, the name with an optional "Base"
 * badge, the time range, pills built from a rule string, and a mismatch badge. If a selection is
 * passed, taps toggle it, or, when it is locked, flash the checkbox border amber. Otherwise a
 * plain onClick is used if one is passed. The flash is a state flag that a LaunchedEffect resets
 * after 400 ms, and the border colour animates toward it. The rule string goes through
 * formatRulePill, which returns either one known label or up to three tokens plus an overflow
 * count, and RulePills draws that result.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.example.cal.rules.utils.splitTopLevel

import kotlinx.coroutines.delay

/**
 * The three warning colours share one amber RGB and differ only in alpha: opaque for text and the
 * flash border, faint for the badge fill, and mostly opaque for the badge outline.
 */
private val WarnColor       = Color(0xFFF59E0B)
private val WarnBgColor     = Color(0x33F59E0B)
private val WarnBorderColor = Color(0xCCF59E0B)

// public

@Composable
fun VariantRow(
    name: String,
    timeRange: String,
    accentColor: Color,
    modifier: Modifier = Modifier,
    isBase: Boolean = false,
    dslRule: String = "",
    hasMismatch: Boolean = false,
    selection: VariantRowSelection? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors     = LocalCalendarColors.current
    val bodyFont   = LocalBodyFontFamily.current
    val muted      = colors.muted

    // Flash amber border on checkbox when a locked row is tapped
    var flashBorder by remember { mutableStateOf(false) }
    // The target colour is picked in priority order: a running flash beats the checked accent, and
    // the checked accent beats the plain border. Each change animates over 150 ms, so the amber
    // fades in and back out instead of snapping.
    val checkBorderColor by animateColorAsState(
        targetValue = when {
            flashBorder -> WarnColor
            selection?.checked == true -> colors.accent
            else -> colors.border
        },
        animationSpec = tween(150),
        label = "vr_check_border",
    )
    // The effect is keyed on flashBorder, so setting it true starts a 400 ms timer that sets it
    // false again. The false value restarts the effect, which then does nothing. Tapping again
    // during a flash writes true over true, so the running timer is not restarted.
    LaunchedEffect(flashBorder) {
        if (flashBorder) { delay(400); flashBorder = false }
    }

    // IntrinsicSize.Min gives the row a height equal to its content, so the accent bar's
    // fillMaxHeight matches the text column. Clipping comes before the background so the fill
    // takes the rounded corners.
    val rowModifier = modifier
        .fillMaxWidth()
        .padding(vertical = 3.dp)
        .height(IntrinsicSize.Min)
        .clip(RoundedCornerShape(8.dp))
        .background(colors.surface2)
        .then(
            when {
                // A non-null selection wins, and onClick is then ignored entirely. indication =
                // null removes any press ripple in both clickable branches.
                selection != null -> {
                    val ir = remember { MutableInteractionSource() }
                    Modifier.clickable(
                        indication         = null,
                        interactionSource  = ir,
                        onClick            = remember(selection) {
                            {
                                // A locked row never calls onToggle; the only feedback is the
                                // amber flash on the checkbox.
                                if (selection.locked) {
                                    flashBorder = true
                                } else {
                                    selection.onToggle()
                                }
                            }
                        },
                    )
                }
                // This branch is reached only without a selection, so these rows show no checkbox
                // and no mismatch badge.
                onClick != null -> {
                    val ir = remember { MutableInteractionSource() }
                    Modifier.clickable(indication = null, interactionSource = ir, onClick = onClick)
                }
                else -> Modifier
            },
        )

    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // Accent bar — left edge, full row height
        Box(
            modifier = Modifier
                .width(5.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(accentColor),
        )

        // Content
        Row(
            modifier          = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Checkbox (selection mode only)
            if (selection != null) {
                // The animated border colour is computed at the top level and passed down, so the
                // checkbox only draws it.
                VariantCheckbox(checked = selection.checked, borderColor = checkBorderColor)
            }

            Column(
                modifier             = Modifier.weight(1f),
                verticalArrangement  = Arrangement.spacedBy(2.dp),
            ) {
                // Name row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    Text(
                        text       = name,
                        color      = colors.text,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                    if (isBase) BaseBadge()
                }

                // Time range subtitle
                Text(
                    text       = timeRange,
                    color      = muted,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = bodyFont,
                )

                // Rule pills
                if (dslRule.isNotBlank()) {
                    // A blank rule shows no pill row; formatRulePill is only called with non-blank
                    // text.
                    RulePills(dslRule = dslRule)
                }
            }

            // Mismatch badge — shown only on checked rows
            if (hasMismatch && selection?.checked == true) {
                // Both conditions are needed: a mismatch on an unchecked row, or on a row without
                // a selection, stays hidden.
                MismatchBadge()
            }
        }
    }
}

// private — inline sub-components

@Composable
private fun BaseBadge() {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A small muted tag on the surface colour, so it reads as secondary to the variant name.
    Text(
        text       = "Base",
        modifier   = Modifier
            .background(colors.surface, RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color      = colors.muted,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = bodyFont,
    )
}

/**
 * Outlined amber tag built from the file's warning colours, independent of the calendar theme.
 */
@Composable
private fun MismatchBadge() {
    val bodyFont = LocalBodyFontFamily.current
    Text(
        text       = "Time mismatch",
        modifier   = Modifier
            .border(1.dp, WarnBorderColor, RoundedCornerShape(4.dp))
            .background(WarnBgColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color      = WarnColor,
        fontSize   = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/**
 * The checkbox is filled with the accent colour when checked and transparent when not. The border
 * colour comes from the caller so the flash animation can drive it.
 */
@Composable
private fun VariantCheckbox(checked: Boolean, borderColor: Color) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (checked) colors.accent else Color.Transparent)
            .border(1.5.dp, borderColor, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // The check mark uses fractions of an 11 dp canvas inside the 20 dp box, so it scales
            // with the canvas size. Its three points go down to the bottom middle and then up to
            // the top right.
            Canvas(Modifier.size(11.dp)) {
                val p = Path().apply {
                    moveTo(size.width * 0.12f, size.height * 0.52f)
                    lineTo(size.width * 0.42f, size.height * 0.78f)
                    lineTo(size.width * 0.88f, size.height * 0.22f)
                }
                // The stroke width is given in dp and turned into pixels here, so the line weight
                // matches on any screen density.
                drawPath(
                    p,
                    color = Color.White,
                    style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

@Composable
private fun RulePills(dslRule: String) {
    // The rule is reformatted on every recomposition of this pill row.
    val state = formatRulePill(dslRule)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement   = Arrangement.spacedBy(4.dp),
    ) {
        when (state) {
            is RulePillState.Label -> {
                // Known pattern — single pill
                Pill(state.label)
            }
            is RulePillState.Tokens -> {
                // Individual tokens — wrap if needed, +N overflow if > 3
                state.visible.forEach { Pill(it) }
                // The overflow pill counts tokens hidden after the first three. For example, five
                // tokens show three pills plus "+2 more".
                if (state.overflowCount > 0) {
                    OverflowPill("+${state.overflowCount} more")
                }
            }
        }
    }
}

@Composable
private fun Pill(text: String) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Text(
        text       = text,
        modifier   = Modifier
            .background(colors.accentBg, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color      = colors.accent,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}

@Composable
private fun OverflowPill(text: String) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Text(
        text       = text,
        modifier   = Modifier
            .background(colors.surface2, RoundedCornerShape(4.dp))
            .border(1.dp, colors.border, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color      = colors.muted,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}

/**
 * Label means the rule is shown as one pill. Tokens carries up to three tokens to show one by one,
 * plus how many were left out.
 */
private sealed class RulePillState {
    data class Label(val label: String) : RulePillState()
    data class Tokens(val visible: List<String>, val overflowCount: Int) : RulePillState()
}

// DSL token formatter

private const val MAX_VISIBLE_PILLS = 3

// Known patterns: set of exact tokens (order-insensitive) → display label
private val KNOWN_LABELS: List<Pair<Set<String>, String>> = listOf(
    setOf("Mon", "Tue", "Wed", "Thu", "Fri")             to "Weekdays",
    setOf("Sat", "Sun")                                   to "Weekends",
    setOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun") to "Daily",
    setOf("WD")                                           to "Weekdays",
    setOf("WE")                                           to "Weekends",
    setOf("Day")                                          to "Daily",
)

/**
 * First the rule is split into tokens by splitTopLevel and compared as a set against KNOWN_LABELS.
 * For example, tokens Fri, Mon, Tue, Wed, Thu give the set of weekdays and the pill "Weekdays".
 * Tokens Mon, Wed, Fri, Sat, Sun match nothing, so they become visible [Mon, Wed, Fri] with
 * overflowCount 2.
 */
private fun formatRulePill(dslRule: String): RulePillState {
    val tokens = dslRule.splitTopLevel()
    // If splitting yields no tokens, the whole raw rule becomes a single pill instead of showing
    // nothing.
    if (tokens.isEmpty()) return RulePillState.Label(dslRule)

    // Converting to a set ignores order and duplicates, so Sat, Sun, Sat still matches "Weekends".
    // Duplicates stay in the token list if nothing matches, and they count toward overflow.
    val asSet = tokens.toSet()
    // Matching needs exact set equality: Mon through Sat is neither "Weekdays" nor "Daily", so it
    // falls through to individual tokens.
    for ((known, label) in KNOWN_LABELS) {
        if (known == asSet) return RulePillState.Label(label)
    }

    // take and drop split the token list at three. The overflow count is zero whenever there are
    // three or fewer tokens, so no "+N more" pill appears.
    return RulePillState.Tokens(
        visible       = tokens.take(MAX_VISIBLE_PILLS),
        overflowCount = tokens.drop(MAX_VISIBLE_PILLS).size,
    )
}
