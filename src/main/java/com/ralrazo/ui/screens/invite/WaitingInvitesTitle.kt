package com.ralrazo.ui.screens.invite

import androidx.compose.runtime.Composable
import com.ralrazo.ui.screens.sharing.SharingTitle

/**
 * The title over the waiting invite list, drawn with the shared sharing title.
 */
@Composable
fun WaitingInvitesTitle() = SharingTitle("Invites")
