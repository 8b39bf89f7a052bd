package com.ralrazo.alertaction

/** A place an alarm may ring: this phone, or a linked computer. */
data class AlertDevice(
    /** Stable: "phone" for this phone, otherwise the device id derived from its public key. */
    val key: String,
    /** The name shown: this phone's, or the linked device's display name. */
    val name: String,
    /** What the destination is, in one quiet line. */
    val detail: String,
    /** Whether this is this phone. */
    val isPhone: Boolean,
)
