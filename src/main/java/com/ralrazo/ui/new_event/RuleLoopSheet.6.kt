package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.repeat

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.RuleLoop
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource

/**
 * NOTICE SHOWN WHEN A RULE LOOPS BACK ON ITSELF
 * A red call-out card that spells out the full cycle (each linked series, then the
 * one it returns to) as a wrapping row. Tapping the card calls [onSeeWhy].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RuleLoopNotice(
    loop: RuleLoop,
    onSeeWhy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Danger at 10% alpha is blended onto surface2 to give an opaque tint that does not depend on
    // what lies behind the card.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current

    // Every series in the loop, followed by the one it returns to.
    val stops = loop.links.map { it.series } + loop.first

    // Clipping comes before the background and the click so both the fill and the press feedback
    // stay inside the rounded corners. Padding comes after the click, so the whole card, padding
    // included, is the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(colors.danger.copy(alpha = 0.10f).compositeOver(colors.surface2))
            .clickable(
                role = Role.Button,
                onClick = onSeeWhy
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header: the repeat/loop mark and a red label
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Decorative only; the label beside it already says what it means.
            Icon(
                painter = painterResource(Res.drawable.repeat),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = colors.danger
            )
            Text(
                text = "GOES IN A CIRCLE",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 1.2.sp,
                color = colors.danger
            )
        }

        // The cycle itself
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            stops.forEachIndexed { index, stop ->
                LoopStopPill(
                    stop = stop,
                    theme = theme,
                    colors = colors,
                    fontFamily = bodyFont
                )
                // Arrows go only between pills, never after the last one: with three links there
                // are four pills and three arrows. With no links there is one pill and no arrow.
                if (index < stops.lastIndex) {
                    Text(
                        text = "→",
                        fontSize = 11.5.sp,
                        fontFamily = bodyFont,
                        color = colors.textTertiary
                    )
                }
            }
        }

        // The "See Why" link, in the accent colour so it reads as a link
        // rather than as another red warning.
        val accent = colors.accent
        // Aligning End overrides the column's Start alignment and puts the link at the right edge.
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "See Why",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                color = accent
            )
            // Decorative; the whole card is announced as one button and its text supplies the
            // meaning.
            Icon(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = accent
            )
        }
    }
}
