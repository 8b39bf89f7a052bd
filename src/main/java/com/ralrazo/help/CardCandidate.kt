package com.ralrazo.help

import androidx.compose.ui.geometry.Rect

/** A card that could take focus: its [owner], its on-screen [bounds], and its [score]. */
data class CardCandidate(val owner: Any, val bounds: Rect, val score: Int)
