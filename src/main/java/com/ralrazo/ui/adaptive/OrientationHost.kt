package com.ralrazo.ui.adaptive

/** Host-provided orientation policy. */
interface OrientationHost {
    /**
     * Passes the rotation flag on; how it is applied depends on the host.
     */
    fun allowRotation(allowed: Boolean)
}
