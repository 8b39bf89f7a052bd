@file:JvmName("LogsViewerHostKt")

package com.ralrazo.logger.viewer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The host to use when rendering the log viewer, or null when no ancestor provides one.
 */
val LocalLogsViewerHost: ProvidableCompositionLocal<LogsViewerHost?> = staticCompositionLocalOf<LogsViewerHost?> { null }
