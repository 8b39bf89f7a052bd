/*
 * Groups one generation's beams with its padded length and decoder step count.
 */
package com.ralrazo.nl.device

class SplitterGeneration(
    val beams: List<SplitterBeam>,
    val paddedLength: Int,
    val decoderSteps: Int,
)
