package com.ralrazo.navigation

/**
 * How a navigation route ended.
 */
enum class RouteOutcome {
    /** The destination opened. */
    Opened,

    /** The event the route pointed at could not be found. */
    EventMissing,
}
