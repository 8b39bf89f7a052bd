package com.ralrazo.ui.screens.sharing

import com.ralrazo.link.CalenditeLink
import com.ralrazo.sharing.link.ScannedCode

/**
 * Turns a raw barcode string off the camera into a pairing code, or `null` when it isn't
 * one the given [target] expects.
 *
 * A live pairing code only counts for [ScanTarget.Partner], and a browser link code only
 * counts for [ScanTarget.Browser]; anything else yields `null`.
 */
fun pairingCodeFromScan(
    scanned: String,
    target: ScanTarget = ScanTarget.Partner,
): String? = when (val scan = CalenditeLink.parse(scanned)) {
    is ScannedCode.LivePairing -> scan.code.canonical.takeIf { target == ScanTarget.Partner }
    is ScannedCode.BrowserLink -> scan.code.canonical.takeIf { target == ScanTarget.Browser }
    else -> null
}
