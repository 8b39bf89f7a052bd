package com.ralrazo.sharing

/** How long a retired slot is kept: one week. */
private const val RETIRED_SLOT_GRACE_MILLIS = 7L * 24 * 60 * 60 * 1000

/** Decodes a hex string into bytes, two characters per byte. */
private fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
