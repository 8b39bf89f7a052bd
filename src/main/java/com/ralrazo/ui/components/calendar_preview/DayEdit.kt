/*
 * Three edit states a day can carry: unchanged, added, or removed.
 */
package com.ralrazo.ui.components.calendar_preview

enum class DayEdit {
    None,
    Added,
    Removed,
}
