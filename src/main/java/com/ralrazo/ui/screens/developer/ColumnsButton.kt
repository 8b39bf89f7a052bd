/*
 * Draws the log viewer's Columns pill and the dropdown anchored to it. Both are driven by the
 * shared LogsScreenState. A click on the pill sets choosingColumns, which opens the menu and also
 * switches the pill to its accent colours; dismissing the menu clears that flag. Each menu line
 * reads visibleColumns for its check mark and hands its click to toggleColumn, so the rules about
 * which columns may be visible stay with the state.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.logger.viewer.LogColumn
import com.ralrazo.logger.viewer.LogsScreenState
import com.ralrazo.ui.adaptive.clickable

/**
 * "Columns" in the app bar: a menu of every column with a check on the visible ones. The menu
 * stays open while columns are switched; the last visible one cannot be switched off.
 */
@Composable
fun ColumnsButton(screen: LogsScreenState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // The Box lets the DropdownMenu use the pill as its anchor, so the menu opens at the pill
    // rather than at the app bar's edge.
    Box {
        Text(
            text = "Columns",
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(if (screen.choosingColumns) colors.accentBg else colors.surface)
                .clickable { screen.choosingColumns = true }
                .padding(horizontal = 11.dp, vertical = 6.dp),
            color = if (screen.choosingColumns) colors.accent else colors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
        DropdownMenu(expanded = screen.choosingColumns, onDismissRequest = { screen.choosingColumns = false }) {
            for (column in LogColumn.entries) {
                // The entry's click never touches choosingColumns, so the menu stays up and
                // several columns can be switched in one visit. Entries follow LogColumn's
                // declaration order, not the visible order.
                MenuEntry(column.heading, column in screen.visibleColumns) { screen.toggleColumn(column) }
            }
        }
    }
}
