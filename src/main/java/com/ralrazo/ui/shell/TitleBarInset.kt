package com.ralrazo.ui.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How tall the custom window title bar is, in dp, or `0` when no title bar
 * inset has been provided. Content covering the whole window can read this to
 * shift itself below the title bar.
 */
val LocalTitleBarInset = staticCompositionLocalOf<Dp> { 0.dp }
