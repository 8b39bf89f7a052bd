package com.ralrazo.ui.components.inputs

/**
 * The rail's height. [Compact] uses less vertical padding than [Regular] for
 * dense switches.
 */
public enum class SegmentedPillSize(internal val verticalPadding: Int) {
    Regular(verticalPadding = 11),
    /**
     * Sizes differ only in vertical padding: 6 for Compact against 11 for Regular.
     */
    Compact(verticalPadding = 6),
}
