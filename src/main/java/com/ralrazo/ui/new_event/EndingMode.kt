/*
 * Lists three ending choices: never, on a date, or after N.
 */
package com.ralrazo.ui.new_event

enum class EndingMode { NEVER, ON_DATE, AFTER_N }
