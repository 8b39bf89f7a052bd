package com.ralrazo.ui

import androidx.compose.runtime.Composable
import com.ralrazo.ui.sheets.LocalSubPanelHost

/** Default fraction of the screen height a sheet occupies. */
const val SheetHeightFraction = 0.85f

/** True while the sheet is rendered inside a sub-panel. */
@Composable
fun inSubPanel(): Boolean = LocalSubPanelHost.current != null

/**
 * A sheet's height fraction of the screen. Inside a sub-panel the sheet fills the whole
 * screen; otherwise [fallback] is used.
 */
@Composable
fun sheetHeightFraction(fallback: Float = SheetHeightFraction): Float =
    if (inSubPanel()) 1f else fallback
