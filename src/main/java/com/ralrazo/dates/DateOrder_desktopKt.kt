/*
 * Infers the field order and separator from the default locale's short date pattern, falling back
 * to DMY with "/" when no pattern is available.
 */
package com.ralrazo.dates

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

val preferredDateOrder: DateFormatInfo
    get() {
        val format = DateFormat.getDateInstance(
            DateFormat.SHORT,
            Locale.getDefault()
        ) as? SimpleDateFormat
        val pattern = format?.toPattern()
            ?: return DateFormatInfo(DateOrder.DMY, "/")

        val dIndex = pattern.indexOf('d')
        val mIndex = pattern.indexOf('M')
        val yIndex = pattern.indexOf('y')

        // If the pattern lacks any of d, M or y, it is treated as DMY.
        val order = if (dIndex < 0 || mIndex < 0 || yIndex < 0) {
            DateOrder.DMY
        } else when {
            yIndex < mIndex && mIndex < dIndex -> DateOrder.YMD
            mIndex < dIndex -> DateOrder.MDY
            else -> DateOrder.DMY
        }

        // The first non-letter character is the separator, e.g. "." in "dd.MM.yy"; a pattern made
        // only of letters gives "/".
        val separator = pattern.firstOrNull { !it.isLetter() }?.toString() ?: "/"

        return DateFormatInfo(order, separator)
    }
