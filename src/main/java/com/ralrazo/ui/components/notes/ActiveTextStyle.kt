/*
 * Tracks which styles are active at the cursor; each flag is snapshot state, so Compose readers
 * recompose when it changes.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Cursor'da aktif olan stillerin snapshot-state takibi.
 */
class ActiveTextStyle {
    var isBold by mutableStateOf(false)
    var isItalic by mutableStateOf(false)
    var isH1 by mutableStateOf(false)
    var isH2 by mutableStateOf(false)
    var isUnorderedList by mutableStateOf(false)
}
