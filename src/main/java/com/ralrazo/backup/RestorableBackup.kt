/*
 * Records whether a restorable backup is encrypted and when it was made.
 */
package com.ralrazo.backup

data class RestorableBackup(val encrypted: Boolean, val createdAtEpochMillis: Long)
