package com.ralrazo

/**
 * Full English month names. Index 0 is January, so a 1-based month number
 * needs one subtracted, as with [MONTH_SHORT].
 */
internal val MONTH_NAMES = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)
