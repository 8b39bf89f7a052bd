package com.ralrazo.update

import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop (macOS/Windows) updater. There is no update feed here, so [check] only
 * says where to download the latest build.
 *
 * The running version comes from the `calendite.version` system property; without it
 * the build counts as a development one.
 */
internal class DesktopAppUpdater : AppUpdater {

    /**
     * The packaged version, or null where the property is missing or blank.
     */
    private val packagedVersion =
        System.getProperty(VERSION_PROPERTY)?.takeUnless { it.isBlank() }

    /**
     * Code 0 is never compared, because check() and the default checkManifest both return
     * Unsupported.
     */
    override val current = AppVersion(
        // Without a packaged version the build is named for what it is.
        name = packagedVersion ?: "desktop",
        code = 0L, // desktop has no version code
        // Set exactly when nothing vouched for this build.
        developerBuild = packagedVersion == null,
    )

    /**
     * Any system not reporting Windows is named macOS.
     */
    override val platformName = if (isWindows) "Windows" else "macOS"

    /**
     * Stays null: nothing in this class assigns it, so the bundle version reads as unknown.
     */
    override var modelBundleVersion: String? = null
        private set

    /**
     * Always false here, and the private setter keeps callers from changing it.
     */
    override var installedFromPlay: Boolean = false
        private set

    /**
     * Never leaves Idle: the mutable source is not kept, so nothing can emit to it.
     */
    override val installProgress: StateFlow<InstallProgress> =
        MutableStateFlow<InstallProgress>(InstallProgress.Idle).asStateFlow()

    override suspend fun check(): UpdateStatus? {
        return UpdateStatus.Unsupported(
            current = current,
            reason = "Download the latest Calendite for " +
                (if (isWindows) "Windows" else "Mac") + " to update.",
        )
    }

    // No feed, so no notes.
    override suspend fun releaseNotes(url: String) = null

    override fun downloadAndInstall(apkUrl: String) {
        // Nothing to install on desktop: check() never offers a download.
    }

    /**
     * Desktop has no Play listing, so this does nothing.
     */
    override fun openPlayListing() {}

    private companion object {
        /**
         * System property carrying the packaged app's version.
         */
        const val VERSION_PROPERTY = "calendite.version"
    }
}
