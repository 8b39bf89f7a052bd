/*
 * Pairs one pickable feedback event with a Compose UI colour.
 */
package com.ralrazo.feedback

import androidx.compose.ui.graphics.Color

data class EventChoice(val event: FeedbackEvent, val colour: Color)
