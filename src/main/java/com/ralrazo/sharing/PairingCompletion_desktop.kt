package com.ralrazo.sharing

/** Sharing is not available on this platform; the functions below do nothing. */

suspend fun syncAfterPairing(ownDevice: Boolean = false) {}

suspend fun stopSharing() {}

/** The relay this device uses; always null here. */
fun syncServerUrl(): String? = null

/**
 * Ignored; syncServerUrl stays null whatever is passed.
 */
fun setSyncServerUrl(url: String?) {}

/** This device's mailbox id; always null here. */
fun mailboxId(): String? = null

/** Always fails, since there is no relay support here. */
suspend fun probeSyncServer(url: String): Result<Pair<String, Long>> =
    Result.failure(UnsupportedOperationException("sharing is not available on this platform"))

/**
 * Never enabled here, and setWakeUpsEnabled does not change that.
 */
fun wakeUpsEnabled(): Boolean = false

suspend fun setWakeUpsEnabled(enabled: Boolean) {}

/** The members of the sharing group; always empty here. */
fun sharingGroupMembers(): List<GroupMember> = emptyList()

/**
 * Ignored, since there is no group here.
 */
suspend fun setOwnSharingName(name: String) {}
