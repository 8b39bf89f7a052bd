package com.ralrazo.alarm

/** Platforms without an alert permission: nothing to request. */
internal object NotApplicable : AlertPermission {
    /**
     * Not applicable, so it counts as granted, and request does nothing.
     */
    override val isApplicable = false
    override val isGranted = true
    override fun request() {}
}
