package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import java.util.Locale

// Header cell of the invites table: shows the column label, an arrow when this column is the
// active sort, and sorts by the column on click when onSort is given.
@Composable
private fun HeadCell(
    label: String,
    sort: GuestSort?,
    onSort: ((String) -> Unit)?,
    modifier: Modifier,
) {
    val c = LocalCalendarColors.current
    // A null sort never equals a label, so no column is active when nothing is sorted.
    val active = sort?.column == label
    // The !! cannot fail because active already implies sort is non-null.
    val arrow = if (active) (if (sort!!.descending) " ↓" else " ↑") else ""
    // Only the displayed text is uppercased, with Locale.ROOT so device locale cannot change the
    // casing.
    Text(
        "$label$arrow".uppercase(Locale.ROOT),
        color = if (active) c.accent else c.muted,
        fontSize = 10.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .then(
                if (onSort != null) {
                    // The raw label is the sort key, matching the comparison against sort.column
                    // above.
                    Modifier.clickable(onClickLabel = "Sort by $label", role = Role.Button) { onSort(label) }
                } else {
                    Modifier
                }
            )
            .padding(end = 8.dp),
    )
}
