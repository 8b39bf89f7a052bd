package com.ralrazo.update

/** What the app knows about the state of updates. */
sealed interface UpdateStatus {
    /**
     * Every state carries the current version, so callers can read it without matching on the
     * subtype. Each new state must override it, since the interface gives no default.
     */
    val current: AppVersion

    /** An update check is in progress. */
    data class Checking(override val current: AppVersion) : UpdateStatus

    /** No newer release published. */
    data class UpToDate(override val current: AppVersion) : UpdateStatus

    /** A newer release exists and can be downloaded. */
    data class Available(
        override val current: AppVersion,
        val latestName: String,
        val latestCode: Long,
        val apkUrl: String,
        val notesUrl: String? = null,
    ) : UpdateStatus

    /** The update check failed. */
    data class Failed(override val current: AppVersion, val reason: String) : UpdateStatus

    /** Self-update cannot be offered. */
    data class Unsupported(override val current: AppVersion, val reason: String) : UpdateStatus

    /** Updates are managed by Google Play. */
    data class ManagedByPlay(override val current: AppVersion) : UpdateStatus
}
