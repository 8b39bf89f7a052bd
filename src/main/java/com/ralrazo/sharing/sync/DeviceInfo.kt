package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/**
 * What a linked device says of itself: its install, browser, system and kind ("browser", "desktop"),
 * and whether it was kept linked or linked for one session only.
 */
@Serializable
data class DeviceInfo(
    val installId: String? = null,
    val browser: String? = null,
    val system: String? = null,
    val kind: String? = null,
    val keptLinked: Boolean = true,
)

/** A linked device's latest report: who it is, when it was seen, and any lock asked of it. */
@Serializable
data class ReportedDevice(
    val info: DeviceInfo? = null,
    val seenAtMillis: Long? = null,
    val lockRequestedAtMillis: Long? = null,
)
