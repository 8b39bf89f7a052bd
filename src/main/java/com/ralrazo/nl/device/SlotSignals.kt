package com.ralrazo.nl.device

// Thresholds for slot-reader confidence signals: minimum probability, minimum
// margin and maximum entropy.
data class SlotSignals(val minP: Double, val minMargin: Double, val maxEntropy: Double)
