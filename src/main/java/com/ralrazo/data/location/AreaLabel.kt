package com.ralrazo.data.location

/**
 * How a place's part of the world is described. Exactly one of these applies at a time.
 */
sealed class AreaLabel {
    /** e.g. "Near Munich" */
    data class Near(val name: String) : AreaLabel()
    /** e.g. "In Germany" */
    data class In(val country: String) : AreaLabel()
    /**
     * Nothing nameable is known, but the saved places still sit in some part of the world.
     */
    data object UsualPlaces : AreaLabel()
}
