package com.ralrazo.alarm

/**
 * Whether the app can currently fire alerts, where the OS gates that.
 */
interface AlertPermission {
    /**
     * Whether this is something there is anything to do about — i.e. whether
     * clicking [request] could leave us in a different state.
     */
    val isApplicable: Boolean

    /** Granted, or not something this platform needs. */
    val isGranted: Boolean

    /**
     * Returns nothing; read isGranted again afterwards rather than assuming the request changed
     * it.
     */
    fun request()

    /**
     * The platform's own name for the system this gates.
     */
    val systemName: String get() = "Android"

    /**
     * A note on how the user can grant it themselves.
     */
    val fixFootnote: String?
        get() = "Android won't show the permission dialog again, so this opens its settings page instead."
}
