/*
 * Enumerates the two offset sides, Origin and Destination, as fixed constants.
 */
package com.ralrazo.ui.components.inputs

internal enum class OffsetSide {
    Origin,
    Destination,
}
