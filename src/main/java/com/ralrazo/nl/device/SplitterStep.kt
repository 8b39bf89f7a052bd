package com.ralrazo.nl.device

/** One decoding step of the slot segmenter. */
class SplitterStep(
    val tokenLogProb: Float, val top1: Double, val top2: Double,
    val entropy: Double, val row: FloatArray? = null)
