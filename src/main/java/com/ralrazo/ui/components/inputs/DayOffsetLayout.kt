/*
 * Enumerates two layout values, BELOW and INLINE, with no attached data.
 */
package com.ralrazo.ui.components.inputs

enum class DayOffsetLayout {
    BELOW,
    INLINE
}
