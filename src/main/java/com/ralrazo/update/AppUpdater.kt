package com.ralrazo.update

import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Checks for a newer release of the published app and installs it.
 */
interface AppUpdater {
    /** The build that is running. */
    val current: AppVersion

    /**
     * Human name of the platform the update applies to.
     */
    val platformName: String

    /**
     * Version of the model bundle, or `null` where it is unknown.
     */
    val modelBundleVersion: String?

    /**
     * Whether this build was installed from the Play Store.
     */
    val installedFromPlay: Boolean

    /** Asks the feed whether a newer build is published. */
    suspend fun check(): UpdateStatus?

    /**
     * When the version now in effect was released.
     */
    suspend fun updatedAt(): Instant? = current.updatedAt

    /** Where the install currently stands. */
    val installProgress: StateFlow<InstallProgress>

    /**
     * The notes behind a build, or null where there are none.
     *
     * [url] is the notes URL from the [UpdateStatus.Available] being explained.
     */
    suspend fun releaseNotes(url: String): String?

    /**
     * Fetches and installs [apkUrl]; watch [installProgress] for what follows.
     */
    fun downloadAndInstall(apkUrl: String)

    /** Opens the Play listing for the running build. */
    fun openPlayListing()

    /**
     * Fetches the publisher's manifest at [url] and compares it against this build.
     *
     * By default reports that the platform doesn't support checking for updates.
     */
    suspend fun checkManifest(url: String): UpdateStatus? =
        UpdateStatus.Unsupported(current, "This platform doesn't support checking for updates.")
}
