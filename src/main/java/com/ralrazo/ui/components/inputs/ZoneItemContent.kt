/*
 * Renders one place-search row and turns a tap into a ZoneChoice. ZoneItemContent casts the item
 * at an index to a ZoneSearchRow and gives PlaceRow a remembered ZonePickHandler. PlaceRow looks
 * up the zone id once ready is true and passes that id to the handler.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.location.Location
import com.ralrazo.models.TimeZoneBoundaries
import com.ralrazo.ui.adaptive.clickable

private class ZoneItemContent(
    private val items: List<Any>,
    private val ready: Boolean,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onChoose: (ZoneChoice) -> Unit
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ZoneSearchRow; anything else throws ClassCastException.
        val row = items[index] as ZoneSearchRow
        // Keyed on all handler inputs, so a row keeps one handler across recompositions.
        val onPick = remember(focusManager, keyboard, onChoose, row) {
            ZonePickHandler(row, focusManager, keyboard, onChoose)
        }
        PlaceRow(row.name, row.place, ready, row.kind, onPick)
    }
}

/**
 * One searched place: its [name] and [kind], and, once the zone boundaries are [ready], the zone
 * the place lies in. Tapping the row hands that zone's id to [onPick]; before the boundaries are
 * ready, or for a place outside every zone, the row can't be picked.
 */
@Composable
private fun PlaceRow(name: String, place: Location, ready: Boolean, kind: String?, onPick: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // Recomputed only when place or ready changes; null before ready or for a place without geo.
    val zoneId = remember(place, ready) {
        val geo = place.geo
        if (ready && geo != null) TimeZoneBoundaries.zoneAt(geo.latitude, geo.longitude) else null
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = zoneId != null) { zoneId?.let(onPick) }
            .padding(vertical = 8.dp),
    ) {
        Text(name, color = colors.text, fontSize = 14.sp, fontFamily = font, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // listOfNotNull drops a null kind, so the detail is "kind · zone" with both present,
        // otherwise just the zone or the status text.
        val detail = listOfNotNull(kind, zoneId ?: if (ready) "No time zone here" else "Finding its time zone…")
        Text(detail.joinToString(" · "), color = colors.muted, fontSize = 12.sp, fontFamily = font, maxLines = 1)
    }
}
