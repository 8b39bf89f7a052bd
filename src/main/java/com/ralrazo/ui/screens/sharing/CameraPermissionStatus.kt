package com.ralrazo.ui.screens.sharing

/** Platform-agnostic camera-permission state. */
enum class CameraPermissionStatus {
    NotRequested,
    Granted,
    Denied,

    /** No capturable camera on this platform/environment. */
    Unavailable,
}
