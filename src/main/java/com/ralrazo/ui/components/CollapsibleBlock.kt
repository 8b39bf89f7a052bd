/*
 * A card that opens and closes. Tapping the header flips an `open` flag remembered in
 * `CollapsibleBlock`. That flag drives the header's animated colors, corner shape and chevron. It
 * also hides the optional hint row while open and slides the body in below the header. When open,
 * the header's top-only rounding and the body's bottom-only rounding meet, so the two read as one
 * bordered card. Every color comes from `localCalendarColors.current` at composition.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun CollapsibleBlock(
    label: String,
    hints: List<String> = emptyList(),
    initiallyOpen: Boolean = false,
    modifier: Modifier = Modifier,
    innerModifier: Modifier = Modifier,
    headerIcon: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = localCalendarColors.current
    // `remember` has no key, so `initiallyOpen` is read only on first composition. Changing it
    // later does not open or close an existing block.
    var open by remember { mutableStateOf(initiallyOpen) }

    Column(modifier = modifier) {
        CollapsibleHeader(label, open, { open = !open }, headerIcon)
        // The emptiness check leaves out the hint row's `AnimatedVisibility` entirely when there
        // are no hints.
        if (hints.isNotEmpty()) {
            // The hints get `!open`, so they show only while the block is collapsed, as a preview
            // of what it holds.
            CollapsibleHints(hints, !open, colors.faint)
        }
        // `modifier` styles the outer column around the header, hints and body. `innerModifier`
        // reaches only the column that holds the caller's content.
        CollapsibleBody(open, content, innerModifier)
    }
}

@Composable
private fun CollapsibleHeader(label: String, open: Boolean, onToggle: () -> Unit, icon: @Composable (() -> Unit)? = null) {
    val colors = localCalendarColors.current
    // All four color animations share a 200 ms tween, so they change together when `open` flips.
    val borderColor by animateColorAsState(
        targetValue = if (open) colors.accent else colors.border,
        animationSpec = tween(200), label = "border"
    )
    val dotColor by animateColorAsState(
        targetValue = if (open) colors.accent else colors.muted,
        animationSpec = tween(200), label = "dot"
    )
    val labelColor by animateColorAsState(
        targetValue = if (open) colors.accent else colors.muted,
        animationSpec = tween(200), label = "label"
    )
    val bgColor by animateColorAsState(
        targetValue = if (open) colors.surface else colors.surface2,
        animationSpec = tween(200), label = "bg"
    )
    // The chevron path points down, so 0° shows it closed and 180° points it up when open. A
    // damping ratio of 0.6, below 1, lets the turn overshoot slightly before settling.
    val chevronRotation by animateFloatAsState(
        targetValue = if (open) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 300f), label = "chevron"
    )

    // When open, only the top corners are rounded so the header joins the body below
    val topCorner = 12.dp
    val shape = if (open) RoundedCornerShape(topStart = topCorner, topEnd = topCorner)
    else RoundedCornerShape(topCorner)

    // Clip, background and border all use the same shape. `indication = null` removes the press
    // ripple. `padding` comes after `clickable`, so the padded area also toggles the block.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgColor)
            .border(1.5.dp, borderColor, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A caller's icon replaces the dot entirely, so `dotColor` has no visible effect in
            // that case.
            if (icon != null) {
                icon()
            } else {
                StatusDot(
                    color = dotColor,
                    glowColor = colors.accent,
                    showGlow = open,
                )
            }
            // The label is shown uppercased and not used anywhere else.
            Text(
                label.uppercase(),
                color = labelColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.1.sp,
            )
        }
        ChevronIcon(
            modifier = Modifier.rotate(chevronRotation),
            tint = if (open) colors.accent else colors.faint,
        )
    }
}

@Composable
private fun StatusDot(color: Color, glowColor: Color, showGlow: Boolean) {
    Box(
        modifier = Modifier
            .size(8.dp)
            .background(color, CircleShape)
            .then(
                if (showGlow) Modifier.border(3.dp, glowColor.copy(alpha = 0.18f), CircleShape)
                else Modifier
            )
    )
}

@Composable
private fun CollapsibleHints(hints: List<String>, visible: Boolean, color: Color) {
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            hints.forEach { hint ->
                Text(hint, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
            // The trailing dots are added after the hints, whatever their number.
            Text("···", color = color, fontSize = 10.sp)
        }
    }
}

@Composable
private fun CollapsibleBody(
    open: Boolean,
    content: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = localCalendarColors.current
    // Only the bottom corners are rounded, to fit under the open header's top-only rounding.
    val shape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)

    // The body grows from the top and shrinks back toward it, so it unrolls below the header. The
    // exit (250 ms) is shorter than the enter (300 ms).
    AnimatedVisibility(
        visible = open,
        enter = expandVertically(animationSpec = tween(300), expandFrom = Alignment.Top),
        exit = shrinkVertically(animationSpec = tween(250), shrinkTowards = Alignment.Top),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.surface)
                .border(1.5.dp, colors.accent, shape),
        ) {
            // The outer column owns the clip, background and border. Any padding in
            // `innerModifier` therefore sits inside the accent border.
            Column(modifier = modifier, content = content)
        }
    }
}

@Composable
private fun ChevronIcon(modifier: Modifier = Modifier, tint: Color) {
    Canvas(
        modifier = modifier.size(16.dp),
        onDraw = remember<DrawScope.() -> Unit>(tint) {
            {
                // `toPx()` uses the draw scope's density, so the stroke stays 2 dp on any screen.
                val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                val path = Path().apply {
                    // On the 16 dp canvas the three points are (4, 6), (8, 10) and (12, 6) dp, a V
                    // opening upward.
                    moveTo(size.width * 0.25f, size.height * 0.375f)
                    lineTo(size.width * 0.5f, size.height * 0.625f)
                    lineTo(size.width * 0.75f, size.height * 0.375f)
                }
                drawPath(path, color = tint, style = stroke)
            }
        },
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CollapsibleBlock_Preview() {
    // The preview supplies `lightSandColors` for the colors. With `initiallyOpen` left false and
    // no hints, only the collapsed header shows at first.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        CollapsibleBlock(label = "Event Details") {
            Text("Content here", modifier = Modifier.padding(16.dp))
        }
    }
}
