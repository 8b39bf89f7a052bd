package com.ralrazo.update

/**
 * The manifest describing the latest published build.
 */
const val LATEST_MANIFEST_URL = "https://downloads.app.example/latest.json"

/**
 * The alpha build's manifest, under an unlisted name beside [LATEST_MANIFEST_URL].
 */
const val ALPHA_MANIFEST_URL = "https://downloads.app.example/ALPHA_MANIFEST_NAME.json"

/**
 * Compares a published manifest against the running build.
 *
 * Only [LatestManifest.versionCode] decides, so a channel that shipped a smaller number
 * reports nothing to install rather than offering a downgrade.
 */
internal fun compareToManifest(current: AppVersion, manifest: LatestManifest): UpdateStatus =
    if (manifest.versionCode > current.code) {
        // latestName is shortened for display, while latestCode keeps the number the comparison
        // used.
        UpdateStatus.Available(
            current = current,
            latestName = displayVersion(manifest.versionName),
            latestCode = manifest.versionCode,
            apkUrl = manifest.apkUrl,
            notesUrl = manifest.notesUrl,
        )
    } else {
        // An equal code lands here too: only a strictly larger code is offered.
        UpdateStatus.UpToDate(current)
    }

/**
 * What a version reads as where text is rendered.
 *
 * A four-part version whose last number is `0` drops that `.0`, keeping any `-suffix`:
 * "1.0.0.0-alpha" reads as "1.0.0-alpha" and "1.2.3.0" as "1.2.3". Any other version
 * passes through untouched.
 */
internal fun displayVersion(version: String): String {
    val scaffolded = Regex("""^(\d+\.\d+\.\d+)\.0(-.*)?$""").matchEntire(version)
        ?: return version

    val (base, suffix) = scaffolded.destructured
    return base + suffix
}

/**
 * The release notes compiled into this build, or null where the build carries none.
 */
fun bundledReleaseNotes(): String? = BUNDLED_RELEASE_NOTES.trim().takeIf { it.isNotEmpty() }
