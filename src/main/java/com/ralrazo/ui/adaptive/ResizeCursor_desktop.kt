package com.ralrazo.ui.adaptive

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

// Курсоры изменения размера и перетаскивания на основе стандартных курсоров AWT.
internal val resizeAcrossCursor: PointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

internal val resizeUpDownCursor: PointerIcon = PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR))

/**
 * AWT has no grabbing-hand cursor, so dragging uses the move cursor.
 */
internal val grabbingCursor: PointerIcon = PointerIcon(Cursor(Cursor.MOVE_CURSOR))
