/*
 * Groups patterns, package-local Exception entries and limit months into one immutable value.
 */
package com.ralrazo.ui.sheets.repeat

data class ManualRows(val patterns: List<Pattern>, val exceptions: List<Exception>, val limitMonths: List<Int>)
