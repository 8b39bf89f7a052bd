/*
 * Mutable holder for a label placement, null until one is assigned, and its height, which starts
 * at zero.
 */
package com.ralrazo.help

internal class PlacedHolder {
    var placement: LabelPlacement? = null
    var height: Float = 0f
}
