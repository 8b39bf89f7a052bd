package com.ralrazo.nl.device

/** A detected span: its `[start, end)` range into the input, the raw text, and the minimum
 *  confidence over its positions. */
data class DetectedSpan(val start: Int, val end: Int, val text: String, val minConfidence: Double)
