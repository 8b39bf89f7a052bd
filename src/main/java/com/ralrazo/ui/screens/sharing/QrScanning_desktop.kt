/*
 * Gives desktop a camera permission controller whose status is always Unavailable and whose
 * actions do nothing, plus a QR preview that draws nothing.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Desktop reports the camera as unavailable. */
@Composable
fun rememberCameraPermissionController(): CameraPermissionController =
    object : CameraPermissionController {
        override val status = CameraPermissionStatus.Unavailable
        // With no prompt to show, requesting leaves status at Unavailable, since status is a fixed
        // value.
        override fun request() {}
        override fun openSettings() {}
    }

/** Draws nothing on desktop. */
@Composable
fun QrCameraPreview(onQrCode: (String) -> Unit, modifier: Modifier) = Unit
