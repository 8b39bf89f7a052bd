package com.ralrazo.ui.sheets.repeat

import androidx.compose.runtime.Composable

/**
 * Desktop has no on-screen keyboard to steer around, so there's nothing to do.
 */
@Composable
fun DisableSheetKeyboardResize() = Unit
