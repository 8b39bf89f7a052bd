package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.ui.screens.base_event.SectionLabel
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * The place sheet: an address search seeded with [current]. A picked place goes to
 * [onLocationChange]; clearing hands it null. [onClose] dismisses the sheet unchanged.
 */
@Composable
fun LocationSheetHost(
    current: Location?,
    repository: EventRepository?,
    onClose: () -> Unit,
    onLocationChange: (Location?) -> Unit,
) {
    AppBottomSheet(onDismiss = onClose, title = "Location") {
        SectionLabel("ADDRESS")
        AddressPicker(
            initial = current,
            repository = repository,
            onPick = { onLocationChange(it) },
            onClear = { onLocationChange(null) },
        )
    }
}
