/*
 * Internal value that pairs a MissingDayPolicy with a name and a note.
 */
package com.ralrazo.ui.sheets.repeat

import com.example.cal.enums.MissingDayPolicy

internal data class Choice(
    val policy: MissingDayPolicy,
    val name: String,
    val note: String,
)
