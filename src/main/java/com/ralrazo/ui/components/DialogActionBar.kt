/*
 * Draws a dialog footer whose buttons share the width by weight and are split by thin rules.
 * ActionBar emits a hairline and a row, and its content lambda runs in that row's RowScope, where
 * BarButton and BarDivider are placed. All three read colors from LocalCalendarColors, which must
 * be provided above them.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * An action bar for modal dialogs: a full-width 1dp top hairline above a 52dp tall
 * row that holds the dialog's actions.
 */
@Composable
fun ActionBar(
    content: @Composable RowScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    // The hairline and the row are emitted as two siblings into the caller's layout, so they stack
    // only when that parent lays out vertically, as a Column does.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.divider),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colors.surface2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Children are laid out left to right in call order, such as button, divider, button.
        content()
    }
}

/** A single tap-target inside the [ActionBar]. Use [weight] to split the row when there are multiple buttons. */
@Composable
fun RowScope.BarButton(
    label: String,
    color: Color,
    weight: Float,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val fonts = LocalBodyFontFamily.current
    // Weighted boxes share the width that is left after unweighted children are measured. For
    // example, two buttons of weight 1f around a 1dp BarDivider each get half of the total width
    // minus 1dp.
    Box(
        modifier = Modifier
            .weight(weight)
            .height(52.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) color else colors.faint,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fonts,
        )
    }
}

/** Vertical 1dp rule between multiple bar buttons. */
@Composable
fun RowScope.BarDivider() {
    val colors = LocalCalendarColors.current
    // The height matches the row and the buttons, so the rule spans the full bar.
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(52.dp)
            .background(colors.divider),
    )
}
