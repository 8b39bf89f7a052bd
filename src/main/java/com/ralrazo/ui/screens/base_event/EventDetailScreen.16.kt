package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

// Preview content: the detail view for the given event on a fixed date, with no-op edit and delete handlers.
@Composable private fun eventDetailScreenPreviewContent(event: EventSeries) {
    // The occurrence is pinned to a fixed date so the preview renders the same on every run,
    // whatever today's date is.
    EventDetailView(
        event = event,
        occurrence = LocalDate(2026, 6, 1),
        onEdit = {},
        onDelete = {}
    )
}

// Label of the close button shown in the unresolved event notice.
@Composable private fun RowScope.unresolvedEventNoticeButtonContent(
    colors: CalendarColors,
    bodyFont: FontFamily
) {
    // Color and font come from the caller's arguments, while the 15 sp size is fixed here.
    Text("Close", style = TextStyle(color = colors.accent, fontSize = 15.sp, fontFamily = bodyFont))
}
