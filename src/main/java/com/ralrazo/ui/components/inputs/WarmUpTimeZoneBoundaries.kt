package com.ralrazo.ui.components.inputs

import com.ralrazo.data.location.TimeZoneBoundariesLoader

/** Makes sure the time-zone boundary data is initialised. */
private suspend fun warmUpTimeZoneBoundaries() {
    // Any error from the loader propagates to the caller.
    TimeZoneBoundariesLoader.ensureInitialised()
}
