package com.ralrazo.ui.screens.sharing

/** What the camera is scanning for. */
enum class ScanTarget {
    /** Another person's QR code, to pair in real time. */
    Partner,

    /** A code shown in a web browser. */
    Browser,
}
