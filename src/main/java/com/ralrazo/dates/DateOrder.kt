/*
 * Field orders for numeric dates; UNKNOWN makes formatDateFromISO return its input unchanged.
 */
package com.ralrazo.dates

enum class DateOrder {
    DMY, MDY, YMD, UNKNOWN
}
