/*
 * Four end modes for a repeat; declaration order sets each constant's ordinal.
 */
package com.ralrazo.ui.sheets.repeat

enum class EndsMode { NEVER, ON_DATE, AFTER_COUNT, FOR }
