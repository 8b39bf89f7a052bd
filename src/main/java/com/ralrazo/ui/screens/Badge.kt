/*
 * Pairs a display label with the Compose color it is drawn in.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.graphics.Color

internal data class Badge(val label: String, val color: Color)
