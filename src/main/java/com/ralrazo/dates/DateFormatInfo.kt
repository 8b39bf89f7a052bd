/*
 * Pairs a numeric date's field order with the separator between fields.
 */
package com.ralrazo.dates

data class DateFormatInfo(
    val order: DateOrder,
    val delimiter: String?
)
