package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.ralrazo.data.location.TimeZoneBoundariesLoader

/** Makes sure the time zone boundaries are loaded; see [TimeZoneBoundariesLoader]. */
@Composable
private fun EnsureTimeZoneBoundariesLoaded() {
    // Keyed on Unit, so loading is requested once while this stays in composition.
    LaunchedEffect(Unit) {
        TimeZoneBoundariesLoader.ensureInitialised()
    }
}
