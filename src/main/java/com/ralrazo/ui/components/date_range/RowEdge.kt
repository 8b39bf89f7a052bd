package com.ralrazo.ui.components.date_range

internal enum class RowEdge {
    Start, Middle, End;

    companion object {
        /** The edge of a week row that [column] sits on: first column, last column, or between. */
        fun of(column: Int): RowEdge = when (column) {
            0 -> Start
            // Any column other than 0 or 6, even out of range, is Middle.
            6 -> End
            else -> Middle
        }
    }
}
