package com.ralrazo.background

import kotlin.math.abs

/**
 * Where each of the stops in [SyncFrequency.STOPS] sits along the slider track.
 *
 * Each [SyncZone] owns its own stretch of the track, with gaps between the stretches, and a
 * zone's stops are spread evenly across its stretch.
 */
object SyncSliderStops {
    // zones as fractions of the track
    private const val RED_END = 0.20f
    /**
     * The gaps 0.20 to 0.27 and 0.66 to 0.76 hold no stops.
     */
    private const val GREEN_START = 0.27f
    private const val GREEN_END = 0.66f
    private const val AMBER_START = 0.76f

    /**
     * groupBy keeps the order of STOPS within each zone. It must be declared before positions,
     * which reads it while being built.
     */
    private val byZone: Map<SyncZone, List<SyncFrequency>> = SyncFrequency.STOPS.groupBy { it.zone }

    /** Where each of the [STOPS][SyncFrequency.STOPS], shortest first, sits on the track. */
    val positions: List<Float> = SyncFrequency.STOPS.map { it.positionIn() }

    /** Where [frequency] sits on the track, or the first stop's place when it is not a stop. */
    fun positionOf(frequency: SyncFrequency): Float =
        positions[SyncFrequency.STOPS.indexOf(frequency).coerceAtLeast(0)]

    /** The stop positioned closest to [fraction] of the track. */
    fun nearest(fraction: Float): SyncFrequency =
        SyncFrequency.STOPS[positions.indices.minBy { abs(positions[it] - fraction) }]

    /** [frequency] moved [by] stops along the rail, held at the ends of the rail. */
    fun stepped(frequency: SyncFrequency, by: Int): SyncFrequency {
        // A non-stop has index -1, so stepping it by 1 lands on the first stop.
        val at = SyncFrequency.STOPS.indexOf(frequency) + by
        return SyncFrequency.STOPS[at.coerceIn(0, SyncFrequency.STOPS.lastIndex)]
    }

    /**
     * This stop's place on the rail, by where it sits among its zone's stops across that zone's
     * stretch of the track.
     */
    private fun SyncFrequency.positionIn(): Float {
        val zoneStops = byZone.getValue(zone)
        // Every zone has at least two stops here (9, 7 and 4), so the divisor is never zero.
        val along = zoneStops.indexOf(this).toFloat() / (zoneStops.size - 1)
        return when (zone) {
            SyncZone.Red -> RED_END * along
            SyncZone.Green -> GREEN_START + (GREEN_END - GREEN_START) * along
            // The four Amber stops land at 0.76, 0.84, 0.92 and 1.0; Red goes 0 to 0.20 in steps
            // of 0.025.
            SyncZone.Amber -> AMBER_START + (1f - AMBER_START) * along
        }
    }
}
