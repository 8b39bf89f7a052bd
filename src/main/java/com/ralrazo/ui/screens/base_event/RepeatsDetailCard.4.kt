package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_down
import obnotor.composeapp.generated.resources.minus
import obnotor.composeapp.generated.resources.plus
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.SegmentStatus
import com.ralrazo.help.helpTopic
import org.jetbrains.compose.resources.painterResource

private val ExclusionRed = Color(0xFFB4483A)

private val WrappedRowPadding = 5.dp

@Composable
private fun SegmentLine(
    item: ListedSegment,
    text: String,
    open: Boolean,
    onToggle: () -> Unit,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    stopFrom: String? = null,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Any status other than InEffect, not just one specific value, renders the row as inactive.
    val active = item.status == SegmentStatus.InEffect
    // Inactive rows are faint; in-effect exclusions are red, in-effect inclusions use the accent.
    val tint = when {
        !active -> colors.faint
        item.segment.isExclusion() -> ExclusionRed
        else -> colors.accent
    }
    // A row whose text wraps onto a second line is top-aligned instead of vertically centred.
    var wraps by remember(text) { mutableStateOf(false) }

    // The open-state tint sits on the Column, not the Row, so it covers both the header row and
    // the actions below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (open) Modifier.background(colors.accent.copy(alpha = 0.06f))
                else Modifier,
            ),
    ) {
        // Clickable comes before padding, so the extra padding on wrapped rows still responds to
        // taps. Unwrapped rows get no vertical padding and rely on the 40dp minimum height
        // instead.
        val rowModifier = Modifier
            .helpTopic("page.rule-row")
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clickable(onClick = onToggle)
            .padding(vertical = if (wraps) WrappedRowPadding else 0.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = if (wraps) Alignment.Top else Alignment.CenterVertically,
        ) {
            // Inactive badges use the plain surface colour, and active ones use a 14% tint of the
            // icon colour.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        if (active) tint.copy(alpha = 0.14f) else colors.surface2,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val painter = painterResource(
                    if (item.segment.isExclusion()) Res.drawable.minus else Res.drawable.plus,
                )
                Icon(
                    painter = painter,
                    contentDescription = if (item.segment.isExclusion()) "Exclude" else "Include",
                    modifier = Modifier.size(12.dp),
                    tint = tint,
                )
            }
            // weight(1f) measures this text after the unweighted date note and chevron, so those
            // keep their natural width and only this text wraps.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = if (active) colors.text else colors.muted,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = bodyFont,
                // Records whether the text needed more than one line.
                onTextLayout = { wraps = it.lineCount > 1 },
            )
            item.dateNote?.let {
                Text(
                    it,
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
            Icon(
                painter = painterResource(Res.drawable.chevron_down),
                contentDescription = if (open) "Close" else "Open",
                modifier = Modifier
                    .size(16.dp)
                    .rotate(if (open) 180f else 0f),
                tint = if (open) colors.accent else colors.faint,
            )
        }
        // Actions exist only while open, so closing the row drops them from composition rather
        // than hiding them.
        if (open) {
            SegmentActions(item, onStop, onResume, onRemove, stopFrom)
        }
    }
}
