/*
 * Reports camera permission status and lets callers request it or open settings.
 */
package com.ralrazo.ui.screens.sharing

/** Camera-permission abstraction. */
interface CameraPermissionController {
    val status: CameraPermissionStatus
    fun request()
    fun openSettings()
}
