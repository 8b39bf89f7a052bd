/*
 * Builds a one-line summary: display version, version code in parentheses, then the platform.
 */
package com.ralrazo.feedback

import com.ralrazo.update.AppVersion
import com.ralrazo.update.displayVersion

data class BuildLine(val version: AppVersion, val platform: String) {
    val text: String get() = "Calendite ${displayVersion(version.name)} (${version.code}), $platform"
}
