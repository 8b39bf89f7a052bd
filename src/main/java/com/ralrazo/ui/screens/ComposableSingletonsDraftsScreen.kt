/*
 * Stores a composable lambda that draws a SharingTitle reading Drafts.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.ui.screens.sharing.SharingTitle

@JvmField
internal val draftsTitle: @Composable () -> Unit = {
    SharingTitle("Drafts")
}
