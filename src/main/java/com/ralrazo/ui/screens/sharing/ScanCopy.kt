/*
 * Holds the six text strings shown on one scan screen.
 */
package com.ralrazo.ui.screens.sharing

internal class ScanCopy(
    val title: String,
    val grantedLead: String,
    val cameraReason: String,
    val aimHint: String,
    val typeTitle: String,
    val typeLead: String,
)
