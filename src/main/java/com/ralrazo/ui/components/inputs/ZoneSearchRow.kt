package com.ralrazo.ui.components.inputs

import com.ralrazo.data.location.Location

/**
 * One row of the place-search results: [name] is the label to show, [place] the [Location] it
 * resolves to, and [kind] the raw place category, or `null` when there is none.
 */
internal data class ZoneSearchRow(
    val name: String,
    val place: Location,
    val kind: String?,
)
