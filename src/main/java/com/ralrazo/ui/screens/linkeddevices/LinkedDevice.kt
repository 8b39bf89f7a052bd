package com.ralrazo.ui.screens.linkeddevices

import com.ralrazo.sharing.sync.DeviceInfo

// ---------------------------------------------------------------------------
// Model
// ---------------------------------------------------------------------------

/**
 * One linked device.
 *
 * [lastSeenMillis] — the device's last heartbeat; [linkedAtMillis] — when the device was
 * linked; [unlocks] — the recorded unlock times.
 */
data class LinkedDevice(
  val memberId: String,
  val name: String,
  val info: DeviceInfo?,
  val lastSeenMillis: Long?,
  val linkedAtMillis: Long?,
  val unlocks: List<Long>,
  val lockRequested: Boolean,
  /** Whether the device runs a developer build. */
  val developerBuild: Boolean = false,
) {
  /** The device kind ("App" / "Browser"). */
  val kindLabel: String get() = if (info?.kind == "desktop") "App" else "Browser"

  /** True when the device was not kept linked. */
  val sessionOnly: Boolean get() = info?.let { !it.keptLinked } ?: false

  /** The first 12 characters of the member id, upper-cased, as spaced groups of four. */
  val keyFingerprint: String
    get() = memberId.take(12).uppercase().chunked(4).joinToString(" ")
}
