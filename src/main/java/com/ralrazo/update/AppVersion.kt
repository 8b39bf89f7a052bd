package com.ralrazo.update

import kotlin.time.Instant

/**
 * The version of the Calendite app that is running. Common to every platform; how
 * it is measured is not.
 *
 * [code] is what update checks compare; [name] is the label shown to people.
 */
data class AppVersion(
    val name: String,
    val code: Long,
    /**
     * True where nothing vouched for this build's version, so [name] is made up and
     * must be kept out of comparisons.
     */
    val developerBuild: Boolean = false,
    /**
     * When this version was released, or null where the platform doesn't say.
     */
    val updatedAt: Instant? = null,
)
