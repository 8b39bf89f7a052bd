/*
 * Lists exactly two repeat modes, SMART and MANUAL, which carry no further data.
 */
package com.ralrazo.ui.sheets.repeat

enum class RepeatMode { SMART, MANUAL }
