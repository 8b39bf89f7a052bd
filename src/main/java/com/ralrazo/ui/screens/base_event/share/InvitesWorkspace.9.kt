package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent
import kotlinx.datetime.LocalDate

// True when the guest has no value in the sorted column.
private fun blankKey(sort: GuestSort, invite: Invite): Comparable<*> =
    invite.values[sort.column].isNullOrBlank()

/**
 * A guest without this column passes null to numberFirst.
 */
private fun numberKey(sort: GuestSort, invite: Invite): Comparable<*> =
    numberFirst(invite.values[sort.column])

/**
 * Lowercasing makes the sort ignore case, so "alice" sorts before "Bob". A guest with no value in
 * the column sorts as the empty string, ahead of any text in ascending order.
 */
private fun textKey(sort: GuestSort, invite: Invite): Comparable<*> =
    (invite.values[sort.column] ?: "").lowercase()

@Composable
private fun backIcon(colors: CalendarColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = colors.text,
    )
}

private fun onQueryChanged(queryState: MutableState<String>, text: String) {
    setQuery(queryState, text)
}

private fun onFilterIndexChanged(filterState: MutableState<GuestFilter>, index: Int) {
    // The index is a position in GuestFilter's declaration order. An index outside its entries
    // throws IndexOutOfBoundsException.
    setFilter(filterState, GuestFilter.entries[index])
}

@Composable
private fun searchPlaceholder(colors: CalendarColors, bodyFont: FontFamily) {
    Text(
        "Search guests",
        color = colors.faint,
        fontSize = 14.sp,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.dateLabel(bodyFont: FontFamily, forDateState: MutableState<LocalDate?>) {
    val forDate = currentDate(forDateState)
    // With no date chosen the label reads "Every Date"; the arrow follows either text.
    Text(
        (forDate?.let(::longDay) ?: "Every Date") + "  ▾",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

// Clicking the sorted column flips its direction; another column starts a new sort.
private fun onSortColumnClicked(sortState: MutableState<GuestSort>, column: String) {
    setSort(
        sortState,
        if (currentSort(sortState).column == column) {
            // The same column keeps its key and only reverses direction, so repeated clicks
            // alternate ascending and descending.
            currentSort(sortState).copy(descending = !currentSort(sortState).descending)
        } else {
            // A newly chosen column starts in GuestSort's default direction rather than keeping
            // the previous direction.
            GuestSort(column)
        },
    )
}

private fun onRemoveRequested(removingState: MutableState<Invite?>, invite: Invite) {
    setRemoving(removingState, invite)
}

@Composable
private fun RowScope.cancelEventLabel(colors: CalendarColors, bodyFont: FontFamily) {
    Text("Cancel Event", color = colors.danger, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
}

@Composable
private fun RowScope.stopSharingLabel(colors: CalendarColors, bodyFont: FontFamily) {
    Text("Stop Sharing", color = colors.muted, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
}

@Composable
private fun guestListRow(shared: SharedEvent, onGuestList: () -> Unit) {
    ChevronRow(
        "Guest List For The Door",
        guestListSummary(shared),
        onGuestList,
    ) {
        // The row's title already labels this icon, so it carries no content description.
        Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = null)
    }
}

@Composable
private fun optionsRows(
    shared: SharedEvent,
    onFromChanged: (String) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    // A missing sender name shows as an empty field.
    InvitesFromRow(shared.options.from.orEmpty(), onFromChanged)
    CardDivider()
    ChevronRow(
        "Notes To Send",
        asSummary(shared.options.notesToSend, "None."),
        onOpenNotes,
    )
    CardDivider()
    ChevronRow(
        "Individual Invite Details",
        asSummary(shared.options.details.map { it.name }, "None."),
        onOpenDetails,
    )
}

@Composable
private fun RowScope.publishLabel(busy: Boolean, bodyFont: FontFamily) {
    Text(
        if (busy) "Working" else "Publish Latest Changes",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}
