package com.ralrazo.ui.components.date_picker

/**
 * Placement of the events card: [top] is the card's anchor and [maxHeight] caps the card's height.
 */
internal data class CardPlacement(val top: Int, val maxHeight: Int)
