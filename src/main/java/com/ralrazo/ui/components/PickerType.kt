package com.ralrazo.ui.components

/** Which picker is currently shown. */
enum class PickerType {
    /**
     * Declaration order fixes each entry's ordinal and the order of entries.
     */
    Date,
    Time,
    Category,
    Duration,
}
