package com.ralrazo.alarm

/** Platforms without an alert permission: nothing to request. */
internal object NotApplicable : AlertPermission {
    /**
     * Both flags are false here, and request does nothing.
     */
    override val isApplicable = false
    override val isGranted = false
    override fun request() {}
}
