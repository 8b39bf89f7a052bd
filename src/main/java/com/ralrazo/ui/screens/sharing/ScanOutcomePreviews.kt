/*
 * Compose previews that render the scan screen through PreviewScan, each with one found
 * ScannedCode: a browser link in light and dark themes, a live pairing, and an asynchronous
 * invite.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.ui.screens.scan.PreviewScan
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.suite.SuiteId

// Previews of how each scan outcome looks.

private val PREVIEW_CODE = PairingCode.of("K7M4F2X94BQR1TZP9WVC3HND")

/**
 * The browser and live-pairing previews share one fixed pairing code, so they differ only in the
 * kind of outcome.
 */
@Preview
@Composable
private fun ScanOutcome_Browser_Preview() {
    PreviewScan(found = ScannedCode.BrowserLink(PREVIEW_CODE))
}

@Preview
@Composable
private fun ScanOutcome_Browser_Dark_Preview() {
    PreviewScan(found = ScannedCode.BrowserLink(PREVIEW_CODE), dark = true)
}

@Preview
@Composable
private fun ScanOutcome_LivePairing_Preview() {
    PreviewScan(found = ScannedCode.LivePairing(PREVIEW_CODE))
}

@Preview
@Composable
private fun ScanOutcome_AsyncInvite_Preview() {
    // The invite is built from fixed byte arrays and a null shortcode.
    PreviewScan(
        found = ScannedCode.AsyncInvite(
            InviteLink(
                keyB64 = ByteArray(32),
                faceB64 = ByteArray(16),
                suite = SuiteId.LEP_HYBRID_2026,
                shortcodeB64 = null,
            ),
        ),
    )
}
