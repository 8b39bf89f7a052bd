/*
 * Lists two units, Hour and Minute, with no behaviour of their own.
 */
package com.ralrazo.ui.components.inputs

enum class DialUnit { Hour, Minute }
