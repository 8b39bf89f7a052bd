package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color

/**
 * The amber of actions that remove something without deleting it for good ("Remove", "Stop"),
 * kept apart from the red of a real delete.
 */
val deleteAmber: Color = Color(0xFFB45309)
