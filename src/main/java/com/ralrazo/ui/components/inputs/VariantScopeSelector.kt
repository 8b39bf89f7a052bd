/*
 * Draws a bordered card listing an event series' variants, each with a checkbox, so the user can
 * pick which variants are applied. The series itself is shown first as a base row that is always
 * checked and locked. The remaining rows are sorted by title. The composable keeps no state of its
 * own: checked state comes from appliedVariantIds, and each tap passes a whole new set to
 * onSelectionChange. A selected variant is flagged as a mismatch when innerStartTime falls outside
 * its time window.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.VariantRow
import com.ralrazo.ui.components.VariantRowSelection
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.new_event.formatEndTime

import kotlinx.datetime.LocalTime

@Composable
fun VariantScopeSelector(
    outerEvent: EventSeries,
    appliedVariantIds: Set<String>,
    innerStartTime: LocalTime?,
    onSelectionChange: (newSelection: Set<String>) -> Unit,
) {
    // With no variants nothing is drawn at all, not even the base row.
    if (outerEvent.variantEvents.isEmpty()) return

    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val totalVariants = outerEvent.variantEvents.size
    // Taken from the size of the passed set. It drives both the header count and the rule that
    // locks the last selected row.
    val selectedCount = appliedVariantIds.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .border(1.dp, colors.border, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "VARIANTS",
                color = colors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                letterSpacing = 0.7.sp,
            )
            Text(
                text = "$selectedCount of $totalVariants selected",
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = bodyFont,
            )
        }

        // Master row
        VariantRow(
            name = outerEvent.title,
            timeRange = "${formatClock(outerEvent.time)} – ${formatEndTime(outerEvent.time, outerEvent.duration)}",
            accentColor = outerEvent.eventColour.colourForTheme(theme).asComposeColor(),
            isBase = true,
            dslRule = outerEvent.dslRule,
            selection = VariantRowSelection(
                checked = true,
                locked = true,
                onToggle = {  },
            ),
        )

        // Variant rows
        outerEvent.variantEvents.sortedBy { it.title }.forEach { variant ->
            val isSelected = variant.id in appliedVariantIds
            val dot = variant.eventColour.colourForTheme(theme).asComposeColor()
            // The check only runs when an inner start time is given and the variant is selected.
            // Otherwise `&&` short-circuits and the flag is false.
            val hasOutOfWindowMismatch = innerStartTime != null && isSelected && run {
                // The end is counted in minutes since midnight and can pass 1440. For example, a
                // start of 22:30 (1350) plus 120 minutes gives 1470.
                val vEndMin = variant.time.hour * 60 + variant.time.minute + variant.duration.toTotalMinutes()
                val vStart = variant.time
                // Wraps the end into a valid clock time. With 1470, the hour is 24 % 24 = 0 and
                // the minute is 30, so the end is 00:30.
                val vEnd = LocalTime(vEndMin / 60 % 24, vEndMin % 60)
                // A window that crosses midnight contains any time at or after its start or before
                // its end. With 22:30–00:30, 23:00 is inside and 01:00 is outside. Other windows
                // are half-open [start, end). A mismatch is the negation of this.
                !(if (vEndMin >= 24 * 60) innerStartTime >= vStart || innerStartTime < vEnd
                  else innerStartTime >= vStart && innerStartTime < vEnd)
            }
            // The row is locked when it is the only selected one, so the selection can never
            // become empty from this UI.
            VariantRow(
                name = variant.title,
                timeRange = "${formatClock(variant.time)} – ${formatEndTime(variant.time, variant.duration)}",
                accentColor = dot,
                isBase = false,
                dslRule = variant.dslRule,
                hasMismatch = hasOutOfWindowMismatch,
                selection = VariantRowSelection(
                    checked = isSelected,
                    locked = isSelected && selectedCount == 1,
                    onToggle = {
                        if (!isSelected) {
                            // Builds a new set rather than mutating. The checkbox only changes
                            // once the caller passes this set back in as appliedVariantIds.
                            onSelectionChange(appliedVariantIds + variant.id)
                        } else if (appliedVariantIds.size > 1) {
                            // Uses the same count as the lock, so a tap on the last selected row
                            // does nothing.
                            onSelectionChange(appliedVariantIds - variant.id)
                        }
                        // If last selected, ignore tap (keep min 1)
                    },
                ),
            )
        }
    }
}
