/*
 * Bundles one beam's token ids, float score, beam rows and per-step records.
 */
package com.ralrazo.nl.device

class SplitterBeam(
    val tokens: IntArray,
    val score: Float,
    val beamRows: IntArray,
    val steps: List<SplitterStep>,
)
